/*
 * Guava functions over NIO paths.
 */
package com.talvolor.util;

import java.io.File;
import java.nio.file.Path;

import com.google.common.base.Function;

public class PathFunctions {

	public static final Function<Path, File> TO_FILE = new Function<Path, File>() {
		@Override
		public File apply(Path path) {
			// A path from a filesystem other than the default one throws
			// UnsupportedOperationException here.
			return path.toFile();
		}
	};

	/**
	 * The given relative path resolved against each path.
	 */
	public static Function<Path, Path> child(final Path relative) {
		return new Function<Path, Path>() {
			@Override
			public Path apply(Path parent) {
				// An absolute relative argument is returned as it is, so resolving "/b" against
				// "/a" gives "/b".
				return parent.resolve(relative);
			}
		};
	}
}
