/*
 * File filters for Commons IO and java.io. They match a whole path against a regex, accept files
 * nested at least one level below a root, or accept files with a folder of a given name above
 * them. Canonical paths are used where available and fall back to the given path on error.
 * Functions.filterAccept turns any of these filters into a Guava Predicate.
 */
package com.talvolor.util;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.log4j.Logger;

public class FileFilters {
	
	private static final Logger LOG = Logger.getLogger(FileFilters.class);

	private static class PatternNameFilter implements IOFileFilter,
			FilenameFilter, FileFilter {
		private final Pattern pattern;

		public PatternNameFilter(Pattern compile) {
			pattern = compile;
		}

		@Override
		public boolean accept(File dir, String name) {
			String fullPath = new File(dir, name).getPath();
			// matches() needs the whole path to fit the pattern, not just part of it. The path is
			// dir joined with name, relative or absolute as given: ".*\\.txt" accepts
			// "logs/a.txt".
			return pattern.matcher(fullPath).matches();
		}

		@Override
		public boolean accept(File pathname) {
			return pattern.matcher(pathname.getPath()).matches();
		}
	}

	public static IOFileFilter patternNameFilter(String regex) {
		return new PatternNameFilter(Pattern.compile(regex));
	}

	public static IOFileFilter patternNameFilter(Pattern pattern) {
		return new PatternNameFilter(pattern);
	}
	
	public static IOFileFilter inSubDirectoryOf(File root) {
		// The root is resolved once, when the filter is created; each tested file is resolved on
		// every call.
		final File canonicalisedRoot = lookupCanonical(root);
		return new IOFileFilter() {
			
			@Override
			public boolean accept(File file) {
				return notInSubDirectory(canonicalisedRoot, file);
			}
			
			@Override
			public boolean accept(File dir, String name) {
				// Only the directory is tested, and the name is ignored.
				return notInSubDirectory(canonicalisedRoot, dir);
			}

			private boolean notInSubDirectory(File canonicalisedRoot, File file) {
				File canonicalFile = lookupCanonical(file);
				File parent = canonicalFile.getParentFile();
				// Returns true only when the file's parent is not the root itself and the
				// canonical path contains the root's path as text. For root /data, /data/a/b.txt
				// is accepted and /data/b.txt is rejected.
				return parent != null && !parent.equals(canonicalisedRoot) && canonicalFile.getPath().contains(canonicalisedRoot.getPath());
			}
			
		};
	}

	public static IOFileFilter inDirectory(final String dirName) {
		return new IOFileFilter() {
			
			@Override
			public boolean accept(File file) {
				return notInSubDirectory(file);
			}
			
			@Override
			public boolean accept(File dir, String name) {
				return notInSubDirectory(dir);
			}

			private boolean notInSubDirectory(File file) {
				Iterable<File> parentFolders = Files.getParents(file);
				// Accepts the file when any folder that Files.getParents gives for it passes
				// FilePredicates.nameIs(dirName).
				return Iterables.any(parentFolders, FilePredicates.nameIs(dirName));
			}
			
		};
	}

	private static File lookupCanonical(File root) {
		try {
			// Canonical form resolves "..", "." and symbolic links.
			return root.getCanonicalFile();
		} catch (IOException e) {
			LOG.warn("Failed to look up canonical file path for "+root+", will just use root", e);
			return root;
		}
	}
	
	public static class Functions {
		/**
		 * Uses the single-argument accept, so filters that treat the two accept forms differently
		 * follow the File form here.
		 */
		public static final Predicate<File> filterAccept(final IOFileFilter filter) {
			return new Predicate<File>() {
				@Override
				public boolean apply(File file) {
					return filter.accept(file);
				}
			};
		}
	}

}
