/*
 * A serializable value identifying a group of files by a path string built from their parents.
 * Equality, hashing and the nested comparator's natural string ordering all go by that single
 * string, so two instances with the same parent text are interchangeable.
 */
package com.talvolor.bliss.untagged;

import com.talvolor.util.FileFunctions;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;


public class UntaggedFilesParent implements Serializable {

	static class UntaggedFilesComparator implements Comparator<UntaggedFilesParent>, Serializable {

		public static final UntaggedFilesComparator INSTANCE = new UntaggedFilesComparator();

		private final Comparator<String> STRING_COMPARATOR = com.google.common.collect.Ordering.natural();

		@Override
		public int compare(UntaggedFilesParent o1, UntaggedFilesParent o2) {
			return STRING_COMPARATOR.compare(o1.parent, o2.parent);
		}
	}


	public final String parent;


	public UntaggedFilesParent(String path) {
		this.parent = path;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof UntaggedFilesParent) {
			UntaggedFilesParent other = (UntaggedFilesParent)obj;
			return parent.equals(other.parent);
		} else
			return false;
	}

	@Override
	public int hashCode() {
		return parent.hashCode();
	}

	static String getParentPath(Iterable<File> files) {
		// Each file is mapped through FileFunctions.parentFile, duplicates are dropped keeping
		// first-seen order, and the rest are joined with commas; e.g. three files giving parents
		// a, b, a yield "a,b", which is then passed through File for its path normalization.
		return new File(Joiner.on(",").join(
				ImmutableSet.copyOf(
						Iterables.transform(files, FileFunctions.parentFile(new File("/")))))).getPath();
		}

	public static UntaggedFilesParent create(Iterable<File> files) {
		return new UntaggedFilesParent(getParentPath(files));
	}

	public static UntaggedFilesParent create(File... files) {
		return new UntaggedFilesParent(getParentPath(ImmutableList.copyOf(files)));
	}
}
