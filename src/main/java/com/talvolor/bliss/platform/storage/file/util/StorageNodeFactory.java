package com.talvolor.bliss.platform.storage.file.util;

import com.talvolor.bliss.platform.storage.StorageNode;

import java.io.File;
import java.net.URI;

import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * Makes the storage nodes of one kind of file.
 */
public interface StorageNodeFactory {

	/**
	 * @param root the library folder
	 * @param relative the path of the file inside root
	 */
	StorageNode createNode(File root, File relative);

	/**
	 * The node for a file URI.
	 */
	StorageNode createNode(URI identifier);

	/**
	 * Accepts the files this factory makes nodes of.
	 */
	IOFileFilter getFileFilter();
}
