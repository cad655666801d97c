/*
 * Hash key that treats two tagged albums as the same when they have the same name and the same
 * parent of their first storage node. Albums with one name in different folders therefore stay
 * distinct. Construction requires storage nodes, and equality and hash code both use only these
 * two values.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.platform.storage.StorageNode;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

class StorageNodeContainerAndAlbumKey {

    final TaggedAlbum taggedAlbum;

    final StorageNode snContainer;

    public StorageNodeContainerAndAlbumKey(final TaggedAlbum taggedAlbum) {
        if (taggedAlbum.getStorageNodes() == null) {
            throw new IllegalArgumentException("Cannot identify " + ModelUtils.getAlbumByArtistString(taggedAlbum) + " without storage nodes");
        }
        this.taggedAlbum = taggedAlbum;
        // Only the first node's parent is kept. An empty, non-null node collection makes
        // iterator().next() throw NoSuchElementException.
        snContainer = taggedAlbum.getStorageNodes().iterator().next().getParent();
    }

    @Override
    public int hashCode() {
        // Uses the same two values as equals, so equal keys always hash alike.
        return new HashCodeBuilder().append(getName()).append(snContainer).toHashCode();
    }

    private String getName() {
        return taggedAlbum.getName();
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof StorageNodeContainerAndAlbumKey)) return false;

        final StorageNodeContainerAndAlbumKey compare = (StorageNodeContainerAndAlbumKey) obj;
        return new EqualsBuilder().append(getName(), compare.getName()).append(snContainer, compare.snContainer).isEquals();
    }
}
