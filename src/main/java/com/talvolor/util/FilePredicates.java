package com.talvolor.util;

import java.io.File;
import java.io.FileFilter;

import com.google.common.base.Predicate;

public class FilePredicates {

	public static final Predicate<File> EXISTS = new Predicate<File>() {
		@Override
		public boolean apply(File file) {
			return file.exists();
		}
	};

	/**
	 * True for a folder on a file system that tells names apart by case.
	 */
	public static final Predicate<File> ON_CASE_SENSITIVE_FS = new Predicate<File>() {
		@Override
		public boolean apply(File folder) {
			return FilenameUtils.isFilesystemCaseSensitive(folder);
		}
	};

	/**
	 * True for a file that the filter accepts.
	 */
	public static Predicate<File> matches(final FileFilter filter) {
		return new Predicate<File>() {
			@Override
			public boolean apply(File file) {
				return filter.accept(file);
			}
		};
	}

	public static Predicate<File> nameIs(final String name) {
		return new Predicate<File>() {
			@Override
			public boolean apply(File file) {
				return file.getName().equals(name);
			}
		};
	}
}
