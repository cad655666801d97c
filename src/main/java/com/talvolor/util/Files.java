package com.talvolor.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Joiner;

public class Files {

	/**
	 * The folders that hold the file, nearest first.
	 */
	public static List<File> getParents(File file) {
		List<File> parents = new ArrayList<File>();
		for (File parent = file.getParentFile(); parent != null; parent = parent.getParentFile()) {
			parents.add(parent);
		}
		return parents;
	}

	/**
	 * The files' paths, comma separated.
	 */
	public static String toString(Iterable<File> files) {
		return Joiner.on(", ").join(files);
	}
}
