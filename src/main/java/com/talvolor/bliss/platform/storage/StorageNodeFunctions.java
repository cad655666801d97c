/*
 * Guava Function constants and factories that extract parents, paths, file names and tag
 * properties from storage nodes, for use in transforms and composition. The constants hold no
 * state, so the shared instances can be reused freely.
 */
package com.talvolor.bliss.platform.storage;

import com.talvolor.util.FileFunctions;
import com.google.common.base.Function;
import com.google.common.base.Functions;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class StorageNodeFunctions {

	/**
	 * Holds only static members, so no instances are created.
	 */
	private StorageNodeFunctions() {
	}

	public static final Function<StorageNode, StorageNode> GET_PARENT = new Function<StorageNode, StorageNode>() {

		@Override
		public StorageNode apply(StorageNode storageNode) {
			return storageNode.getParent();
		}
	};
	public static final Function<StorageNode, String> GET_LIBRARY_RELATIVE_PATH = new Function<StorageNode, String>() {
		@Override
		public String apply(StorageNode storageNode) {
			// Yields the relative path as File.getPath gives it, with the platform separator.
			return storageNode.getLibraryRelativePath().getPath();
		}
	};
	public static final Function<StorageNode, File> GET_LIBRARY_PATH = new Function<StorageNode, File>() {
		@Override
		public File apply(StorageNode storageNode) {
			return storageNode.getLibraryPath();
		}
	};
	public static final Function<StorageNode, String> GET_FILENAME = new Function<StorageNode, String>() {
		@Override
		public String apply(StorageNode storageNode) {
			// FilenameUtils.getName keeps the text after the last slash or backslash, e.g.
			// "Artist/Album/01.flac" gives "01.flac".
			return FilenameUtils.getName(storageNode.getLibraryRelativePath().getPath());
		}
	};
	public static final Function<StorageNode, File> GET_FILE = new Function<StorageNode, File>() {
		@Override
		public File apply(StorageNode storageNode) {
			// Joins library root and relative path, e.g. root /music with Artist/a.mp3 gives
			// /music/Artist/a.mp3.
			return new File(storageNode.getLibraryPath(), storageNode.getLibraryRelativePath().getPath());
		}
	};
	/**
	 * Functions.compose applies GET_FILE first, then FileFunctions.ABSOLUTE_PATH to the joined
	 * file.
	 */
	public static final Function<StorageNode, String> ABSOLUTE_PATH = Functions.compose(FileFunctions.ABSOLUTE_PATH, GET_FILE);

	public static Function<StorageNode, String> property(final Tag tag) {
		return new Function<StorageNode, String>() {
			@Override
			public String apply(StorageNode storageNode) {
				try {
					return storageNode.getProperty(tag);
				} catch (Exception e) {
					// Any exception is wrapped unchecked because Function.apply cannot declare it;
					// the message names the tag and relative path.
					throw new RuntimeException("Failed to get property for " + tag + " in " + storageNode.getLibraryRelativePath().getPath(), e);
				}
			}
		};
	}
}
