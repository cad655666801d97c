/*
 * Writes one tag on a storage node. update sets the tag to the held value when present and removes
 * it otherwise, so a null given to the String constructor clears the tag.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.google.common.base.Optional;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;

import java.io.IOException;

/**
 * Sets one tag to one value; an absent value removes the tag.
 */
public class PlainStorageNodeUpdater implements ChangeOnlyAlbumMapper.StorageNodeUpdater {
	private final Tag tag;
	private final Optional<String> value;

	public PlainStorageNodeUpdater(Tag tag, String value) {
		this(tag, Optional.fromNullable(value));
	}

	public PlainStorageNodeUpdater(Tag tag, Optional<String> value) {
		this.tag = tag;
		this.value = value;
	}

	@Override
	public void update(StorageNode sn) throws IOException, StorageNodeStoreException {
		if (value.isPresent()) {
			sn.setProperty(tag, value.get());
		} else {
			sn.removeProperty(tag);
		}
	}

	@Override
	public String toString() {
		// Prints the Guava Optional itself, so an absent value shows as Optional.absent() rather
		// than as an empty value.
		return tag + " = " + value;
	}
}
