/*
 * Serializable value record of a file's modification time and length, compared field by field so
 * that two snapshots of an unchanged file are equal.
 */
package com.talvolor.bliss.platform.storage.file.util;

import java.io.Serializable;

/**
 * What a file looked like when last recorded: its modification time and length.
 */
public class FileMetadataInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long lastModified;
	private final long length;

	public FileMetadataInfo(long lastModified, long length) {
		this.lastModified = lastModified;
		this.length = length;
	}

	@Override
	public boolean equals(Object obj) {
		// Any object that is not a FileMetadataInfo is unequal.
		return obj instanceof FileMetadataInfo && ((FileMetadataInfo) obj).lastModified == lastModified
				&& ((FileMetadataInfo) obj).length == length;
	}

	@Override
	public int hashCode() {
		// Combines both fields; for example lastModified 1 and length 2 give 1 * 31 + 2 = 33, so
		// equal records hash equally.
		return Long.hashCode(lastModified) * 31 + Long.hashCode(length);
	}
}
