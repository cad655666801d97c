package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.storage.StorageNodeStoreException;

import org.jaudiotagger.tag.Tag;

/**
 * The tag in the file cannot hold the property that was to be written.
 */
public class UnsupportedPropertyUpdateException extends StorageNodeStoreException {
	private static final long serialVersionUID = 1L;

	private final transient Tag currentTag;

	public UnsupportedPropertyUpdateException(Tag tag, String msg) {
		super(msg + (tag == null ? "" : " (" + tag.getClass().getSimpleName() + ")"));
		this.currentTag = tag;
	}

	/**
	 * The tag of the file that refused the property, or null when not known.
	 */
	public Tag getCurrentTag() {
		return currentTag;
	}
}
