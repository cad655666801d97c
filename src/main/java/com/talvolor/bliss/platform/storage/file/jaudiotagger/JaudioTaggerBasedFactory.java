/*
 * Builds jaudiotagger-backed storage nodes either from a root folder plus a relative path or from
 * a file URI. It gives scanners the supported-format filter, so only files of a MusicFileFormat
 * are offered.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.file.MusicFileUtils;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;

import java.io.File;
import java.io.Serializable;
import java.net.URI;

import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * Makes a JaudioTaggerStorageNode of each music file whose tags jaudiotagger reads and writes.
 */
public class JaudioTaggerBasedFactory implements StorageNodeFactory, Serializable {

	/**
	 * Files of a MusicFileFormat.
	 */
	public static final IOFileFilter musicFileFilter = MusicFileUtils.SUPPORTED_FILE_FILTER;

	@Override
	public StorageNode createNode(File root, File relative) {
		return new JaudioTaggerStorageNode(root, relative);
	}

	@Override
	public StorageNode createNode(URI identifier) {
		// new File(URI) throws IllegalArgumentException unless the URI is an absolute,
		// hierarchical file URI.
		return new JaudioTaggerStorageNode(new File(identifier));
	}

	@Override
	public IOFileFilter getFileFilter() {
		// This is the same filter object as MusicFileUtils.SUPPORTED_FILE_FILTER.
		return musicFileFilter;
	}
}
