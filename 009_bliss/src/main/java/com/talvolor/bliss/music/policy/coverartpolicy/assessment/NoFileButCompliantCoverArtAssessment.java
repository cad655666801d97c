/*
 * Reports compliance for tracks that have no artwork file, keeping the parent folders the
 * description names. It offers no art and no target files. The art is a shared null-object image
 * info rather than null. Serialization writes a proxy that holds the folder set, and the proxy
 * rebuilds the assessment from it.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.policy.coverartpolicy.NullImageInfo;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

/**
 * Compliant assessment for tracks whose artwork file was not saved because other tracks in the same folders are from
 * different albums.
 */
public class NoFileButCompliantCoverArtAssessment extends CompliantAggregatedCoverArtAssessment implements
		FileCoverArtAssessment, Serializable {

	/**
	 * Folders whose tracks come from more than one album; the description joins their
	 * library-relative paths in the set's iteration order.
	 */
	private final Set<StorageNode> parentDirs;

	public NoFileButCompliantCoverArtAssessment(Set<StorageNode> parentDirs) {
		this.parentDirs = parentDirs;
	}

	/**
	 * Writes a proxy holding only the folder set in place of the object and its superclass state.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new NoFileButCompliantCoverArtAssessmentSerialisationProxy(parentDirs);
	}

	private static final class NoFileButCompliantCoverArtAssessmentSerialisationProxy implements Serializable {

		private final Set<StorageNode> parentDirs;

		public NoFileButCompliantCoverArtAssessmentSerialisationProxy(Set<StorageNode> parentDirs) {
			this.parentDirs = parentDirs;
		}

		private Object readResolve() throws ObjectStreamException {
			return new NoFileButCompliantCoverArtAssessment(parentDirs);
		}
	}

	@Override
	public void accept(AssessmentVisitor assessmentVisitor) {
		assessmentVisitor.visit(this);
	}

	@Override
	public ImageInfo getArt() {
		// Returns the shared NullImageInfo instance so callers get an object, even though hasArt
		// is false.
		return NullImageInfo.INSTANCE;
	}

	@Override
	public File[] getTargetFiles() {
		// Returns a new empty array because no file is to be written.
		return new File[] {};
	}

	@Override
	public boolean hasArt() {
		return false;
	}

	@Override
	public String getDescription() {
		// Joins paths with a comma and no space, so folders A/B and A/C give "Artwork file not
		// saved - other tracks in A/B,A/C are from different albums."
		return new StringBuilder("Artwork file not saved - other tracks in ").
		append(Joiner.on(",").join(Iterables.transform(parentDirs, new Function<StorageNode, String>() {
			@Override
			public String apply(StorageNode from) {
				return from.getLibraryRelativePath().getPath();
			}
		}))).append(" are from different albums.")
				.toString();
	}

	@Override
	public String getSummary() {
		return "File";
	}

}
