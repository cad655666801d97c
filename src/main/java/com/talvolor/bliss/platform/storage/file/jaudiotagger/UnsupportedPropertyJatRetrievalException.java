package com.talvolor.bliss.platform.storage.file.jaudiotagger;

import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;

import org.jaudiotagger.tag.Tag;

/**
 * The jaudiotagger tag in the file cannot hold the property asked for.
 */
public class UnsupportedPropertyJatRetrievalException extends UnsupportedPropertyRetrievalException {
	private static final long serialVersionUID = 1L;

	public UnsupportedPropertyJatRetrievalException(Tag tag, String msg) {
		super(msg + " (" + tag.getClass().getSimpleName() + ")");
	}
}
