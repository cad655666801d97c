/*
 * Guava predicates for filtering storage nodes by tag value, tag presence, path pattern,
 * existence, file format and tag support. Property lookups rethrow failures as RuntimeException
 * and so abort a filter, while the tag support check logs an IOException and answers false,
 * excluding that node instead.
 */
package com.talvolor.bliss.platform.storage;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class StorageNodePredicates {

	private static final Logger LOG = Logger.getLogger(StorageNodePredicates.class);

	private StorageNodePredicates() {
	}

	public static Predicate<StorageNode> propertyIs(final Tag tag, final String value) {
		return new Predicate<StorageNode>() {
			public boolean apply(StorageNode input) {
				try {
					String property = input.getProperty(tag);
					// A missing property never matches, and because equals(null) is false a null
					// value never matches either; use hasNo to test absence.
					return property != null && property.equals(value);
				} catch (Exception e) {
					throw new RuntimeException("Failed to find out whether " + tag + " = " + value + " for " + input, e);
				}
			}
		};
	}

	public static Predicate<StorageNode> hasNo(final Tag tag) {
		return new Predicate<StorageNode>() {
			public boolean apply(StorageNode input) {
				try {
					return input.getProperty(tag) == null;
				} catch (Exception e) {
					throw new RuntimeException("Failed to find out whether " + tag + " is not set", e);
				}
			}
		};
	}

	public static Predicate<StorageNode> has(final Tag tag) {
		// Negates hasNo, so lookup failures still throw rather than yield true or false.
		return Predicates.not(hasNo(tag));
	}

	public static Predicate<StorageNode> pathMatches(String regex) {
		// The regex is compiled once per call to this factory; the returned predicate reuses that
		// Pattern.
		return pathMatches(Pattern.compile(regex));
	}

	public static Predicate<StorageNode> pathMatches(final Pattern regex) {
		return new Predicate<StorageNode>() {
			public boolean apply(StorageNode input) {
				// matches() needs the whole relative path to match, e.g. ".*\\.mp3" accepts
				// "a/b.mp3" but "mp3" alone does not.
				return regex.matcher(input.getLibraryRelativePath().getPath()).matches();
			}
		};
	}

	public static final Predicate<StorageNode> EXISTS = new Predicate<StorageNode>() {

		@Override
		public boolean apply(final StorageNode storageNode) {
			return storageNode.exists();
		}
	};

	public static Predicate<StorageNode> isFormat(final MusicFileFormat format) {
		return new Predicate<StorageNode>() {

			@Override
			public boolean apply(final StorageNode storageNode) {
				// Extension comes from the file name without the dot, e.g. "song.flac" gives
				// "flac"; how case is handled rests on hasExtension.
				return format.hasExtension(FilenameUtils.getExtension(storageNode.getLibraryRelativePath().getName()));
			}
		};
	}

	public static Predicate<StorageNode> supports(final Tag tag) {
		return new Predicate<StorageNode>() {

			@Override
			public boolean apply(final StorageNode storageNode) {
				try {
					// Only TagSupport.OK counts; any other result is false.
					return storageNode.supports(tag) == TagSupport.OK;
				} catch (IOException e) {
					LOG.warn("Failed to check if " + storageNode.getLibraryRelativePath().getPath() + " supports " + tag, e);
					// An IOException is logged at warn and treated as unsupported so the filter
					// continues.
					return false;
				}
			}
		};
	}
}
