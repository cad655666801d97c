/*
 * Guava Function constants that turn a File into its parts, such as name, extension, parent, path
 * or modification time, or a String into a File. They let file collections be transformed or
 * ordered with Guava's collection utilities. Each is stateless, apart from the default captured by
 * parentFile.
 */
package com.talvolor.util;

import com.google.common.base.Function;

import java.io.File;
import java.nio.file.Path;

public class FileFunctions {
	
	public static final Function<File, String> EXTENSION = new Function<File, String>() {
		@Override
		public String apply(File file) {
			// Commons IO gives the text after the last dot in the name, or an empty string when
			// there is none.
			return org.apache.commons.io.FilenameUtils.getExtension(file.getName());
		}
	};
	
	public static final Function<File, String> PARENT = new Function<File, String>() {
		@Override
		public String apply(File file) {
			// Null for a file with no parent, such as a bare name like "a.txt".
			return file.getParent();
		}
	};
	
	public static final Function<File, File> PARENT_FILE = new Function<File, File>() {
		@Override
		public File apply(File file) {
			return file.getParentFile();
		}
	};
	
	public static final Function<File, File> parentFile(final File defaultIfNull) {
		return new Function<File, File>() {
			@Override
			public File apply(File file) {
				File parentFile = file.getParentFile();
				// Substitutes the given default where PARENT_FILE would give null, so for "a.txt"
				// it returns defaultIfNull.
				return parentFile == null ? defaultIfNull : parentFile;
			}
		};
	}
	
	public static final Function<File, String> NAME = new Function<File, String>() {
		@Override
		public String apply(File file) {
			return file.getName();
		}
	};
	
	public static final Function<File, Long> LAST_MODIFIED = new Function<File, Long>() {
		@Override
		public Long apply(File file) {
			// File.lastModified gives 0L when the file is missing or cannot be read.
			return file.lastModified();
		}
	};
	
	public static final Function<File, File> ABSOLUTE_FILE = new Function<File, File>() {
		@Override
		public File apply(File file) {
			// Resolves against the working directory without resolving ".." or links; the same
			// holds for ABSOLUTE_PATH.
			return file.getAbsoluteFile();
		}
	};
	
	public static final Function<File, String> ABSOLUTE_PATH = new Function<File, String>() {
		@Override
		public String apply(File file) {
			return file.getAbsolutePath();
		}
	};
	
	public static final Function<String, File> FOR_STRING = new Function<String, File>() {

		@Override
		public File apply(String path) {
			// Only builds the File object; the file system is not touched.
			return new File(path);
		}
	};
	
	public static final Function<File, String> PATH = new Function<File, String>() {
		public String apply(File file) {
			return file.getPath();
		}
	};

	public static final Function<File, Path> TO_PATH = new Function<File, Path>() {
		public Path apply(File file) {
			// toPath throws InvalidPathException when the path is not valid for the default file
			// system.
			return file.toPath();
		}
	};
}
