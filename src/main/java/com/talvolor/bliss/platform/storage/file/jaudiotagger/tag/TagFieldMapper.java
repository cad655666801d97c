/*
 * Contract for mapping one of the program's tags onto a jaudiotagger tag: getTag names the tag
 * served, getValue reads it, set and remove change it, and isSupported reports how far the format
 * holds it.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.TagSupport;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;

import org.jaudiotagger.tag.FieldDataInvalidException;

/**
 * Reads, writes and removes one tag's value in a jaudiotagger tag.
 */
public interface TagFieldMapper<T> {

	Tag getTag();

	T getValue(org.jaudiotagger.tag.Tag tag) throws UnsupportedPropertyRetrievalException;

	/**
	 * May throw FieldDataInvalidException when jaudiotagger rejects the value, or
	 * StorageNodeStoreException.
	 */
	void set(org.jaudiotagger.tag.Tag fileTag, T value) throws FieldDataInvalidException, StorageNodeStoreException;

	void remove(org.jaudiotagger.tag.Tag tag);

	TagSupport isSupported();
}
