/*
 * Holds stateless Guava Function constants and factories that map a StorageNode to its parent,
 * path pieces, identifier string or a tag value, ready to pass wherever a Guava Function is
 * expected. Because the functions keep no state, the shared constants can be reused freely.
 * property rethrows any failure, while optionalProperty logs it and yields absent. getTopAncestor
 * climbs parent links to find the ancestor lying directly under a given root directory.
 */
package com.talvolor.bliss.platform.storage.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * Contains helpful functions to be used with {@link StorageNode}s.
 *
 */
public class StorageNodeFunctions {

    private static final Logger LOG = Logger.getLogger(StorageNodeFunctions.class);

	/**
	 * The private constructor stops instantiation, so only the static members are used.
	 */
	private StorageNodeFunctions() {
	}

	public final static Function<StorageNode, StorageNode> GET_PARENT = new Function<StorageNode, StorageNode>() {
		@Override
		public StorageNode apply(StorageNode node) {
			return node.getParent();
		}
	};

	public final static Function<StorageNode, String> GET_LIBRARY_RELATIVE_PATH = new Function<StorageNode, String>() {
		@Override
		public String apply(StorageNode node) {
			// Gives the same result as GET_PATHNAME.
			return node.getLibraryRelativePath().getPath();
		}
	};

	public final static Function<StorageNode, File> GET_LIBRARY_PATH = new Function<StorageNode, File>() {
		@Override
		public File apply(StorageNode node) {
			return node.getLibraryPath();
		}
	};

	public final static Function<StorageNode, String> GET_FILENAME = new Function<StorageNode, String>() {
		@Override
		public String apply(StorageNode node) {
			// FilenameUtils.getName keeps what follows the last separator of either kind, so
			// "music/a.mp3" gives "a.mp3" and a path ending in a separator gives "".
			return FilenameUtils.getName(node.getLibraryRelativePath().getPath());
		};
	};

	public final static Function<StorageNode, String> GET_PATHNAME = new Function<StorageNode, String>() {
		@Override
		public String apply(StorageNode node) {
			return node.getLibraryRelativePath().getPath();
		};
	};

	public final static Function<StorageNode, File> GET_FILE = new Function<StorageNode, File>() {
		@Override
		public File apply(StorageNode node) {
			// Joins library and relative path, so "/lib" with "music/a.mp3" gives
			// "/lib/music/a.mp3".
			return new File(node.getLibraryPath(), node.getLibraryRelativePath()
					.getPath());
		}
	};

	public final static Function<StorageNode, String> IDENTIFIER_STRING = new Function<StorageNode, String>() {
		@Override
		public String apply(StorageNode node) {
			return node.getIdentifer().toString();
		}
	};

	public static Function<StorageNode, String> property(final Tag tag) {
		return new Function<StorageNode, String>() {
			@Override
			public String apply(StorageNode node) {
				try {
					// A null property is returned as null; any exception, including
					// UnsupportedPropertyRetrievalException, is rethrown unchecked with the tag
					// and path.
					return node.getProperty(tag);
				} catch (Exception e) {
					throw new RuntimeException("Failed to get property for "
							+ tag + " in "
							+ node.getLibraryRelativePath().getPath(), e);
				}
			};
		};
	}

	public static Function<StorageNode, Optional<String>> optionalProperty(
			final Tag tag) {
		return new Function<StorageNode, Optional<String>>() {
			@Override
			public Optional<String> apply(StorageNode node) {
				try {
					// Both a null value and any failure below end up as absent, so callers cannot
					// tell them apart.
					return Optional.fromNullable(node.getProperty(tag));
				} catch (UnsupportedPropertyRetrievalException e) {
					// Unsupported tags log only at debug level; other failures log at warn.
					LOG.debug("Failed to get property for "
									+ tag + " in "
									+ node.getLibraryRelativePath().getPath()
									+ " because it is unsupported",
							e);
				} catch (Exception e) {
					LOG.warn("Failed to get property for "
									+ tag + " in "
									+ node.getLibraryRelativePath().getPath(),
							e);
				}
				return Optional.absent();
			};
		};
	}

	/**
	 * For root "/lib" and a node at "/lib/a/b/c.mp3", the walk returns the node for "/lib/a",
	 * whose parent's identifier equals root's absolute file.
	 */
	public static Function<? super StorageNode, StorageNode> getTopAncestor(
			final File root) {
		return new Function<StorageNode, StorageNode>() {
			@Override
			public StorageNode apply(StorageNode node) {
				StorageNode recurse = recurse(node);

				// Null means the parent chain ended before reaching root, so the node is not under
				// it.
				if (null == recurse) {
					throw new IllegalArgumentException(
							node.getLibraryRelativePath().getAbsolutePath()
									+ " could not be found to be a descendent of "
									+ root.getAbsolutePath());
				}

				return recurse;
			}

			private StorageNode recurse(StorageNode node) {
				// new File(URI) needs an absolute, hierarchical file-scheme URI and throws
				// IllegalArgumentException otherwise. The recursion goes one call deeper per
				// directory level.
				if (node.getParent() != null && new File(node.getParent().getIdentifer()).equals(root
						.getAbsoluteFile())) {
					return node;
				} else {
					return node.getParent() != null ? recurse(node.getParent())
							: null;
				}
			}
		};
	}
}
