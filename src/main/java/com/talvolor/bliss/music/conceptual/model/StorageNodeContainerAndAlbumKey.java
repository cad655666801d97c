/*
 * Identity key that treats two tagged albums as equal when they have the same name and the first
 * storage node of each has the same parent container. TaggedUtils puts these keys in a set to
 * merge duplicate sibling albums.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.platform.storage.StorageNode;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

class StorageNodeContainerAndAlbumKey {
	final TaggedAlbum taggedAlbum;
	final StorageNode snContainer;

	public StorageNodeContainerAndAlbumKey(TaggedAlbum taggedAlbum) {
		// A null node collection is rejected here. An empty collection instead fails on the next
		// line with NoSuchElementException.
		if (taggedAlbum.getStorageNodes() == null) {
			throw new IllegalArgumentException("Cannot identify " + ModelUtils.getAlbumByArtistString(taggedAlbum)
					+ " without storage nodes");
		}
		this.taggedAlbum = taggedAlbum;
		this.snContainer = taggedAlbum.getStorageNodes().iterator().next().getParent();
	}

	@Override
	public int hashCode() {
		// hashCode and equals use the same two values, name and container, which keeps them
		// consistent for hash sets. The album instance itself is never compared.
		return new HashCodeBuilder().append(getName()).append(snContainer).toHashCode();
	}

	private String getName() {
		return taggedAlbum.getName();
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test also returns false for null.
		if (!(obj instanceof StorageNodeContainerAndAlbumKey)) {
			return false;
		}
		StorageNodeContainerAndAlbumKey compare = (StorageNodeContainerAndAlbumKey) obj;
		return new EqualsBuilder().append(getName(), compare.getName()).append(snContainer, compare.snContainer)
				.isEquals();
	}
}
