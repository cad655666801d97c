package com.talvolor.bliss.platform.storage.file.util;

import java.io.Serializable;

/**
 * Record of a file's contents, kept in a FileInfoDb beside its metadata.
 */
public class FileContentsInfo implements Serializable {
	private static final long serialVersionUID = 1L;
}
