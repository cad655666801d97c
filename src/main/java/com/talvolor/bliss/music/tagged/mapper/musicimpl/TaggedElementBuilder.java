/*
 * Turns one tag value of a storage node update into a tagged element, letting subclasses decide
 * how for values the node keeps and values the update removed. The public currentValue and
 * oldValue entry points delegate to the two abstract hooks. The protected helpers give subclasses
 * the update's extant or removed values of one tag and build artist elements for them. Each artist
 * built carries the albums the model's album mapper finds in the updated node at build time.
 */
package com.talvolor.bliss.music.tagged.mapper.musicimpl;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValue;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValuePredicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;

/**
 * Builds the tagged element of a tag value that a storage node update stored or removed.
 */
public abstract class TaggedElementBuilder<T extends Tagged> {

    protected final TaggedModel model;

    public TaggedElementBuilder(TaggedModel model) {
        this.model = model;
    }

    public T currentValue(StorageNodeUpdate update, TagStoreValue value) {
        return forCurrentValue(update, value);
    }

    public T oldValue(StorageNodeUpdate update, TagStoreValue value) {
        return forDeletedValue(update, value);
    }

    /**
     * Hook for values the node still holds; the lookup's generic builder also routes removed
     * values here.
     */
    protected abstract T forCurrentValue(StorageNodeUpdate update, TagStoreValue value);

    protected abstract T forDeletedValue(StorageNodeUpdate update, TagStoreValue value);

    /**
     * The values of the tag that the node holds after the update.
     */
    protected Iterable<? extends TagStoreValue> findExtantTagStoreValuesByTag(StorageNodeUpdate update, Tag tag) {
        // Updated and unchanged values both remain on the node, so both are joined before
        // filtering by tag; the copy detaches the result from the update's iterables.
        return ImmutableList.copyOf(Iterables.filter(Iterables.concat(update.updated(), update.unchanged()),
                TagStoreValuePredicates.tag(tag)));
    }

    /**
     * The values of the tag that the update removed from the node.
     */
    protected Iterable<? extends TagStoreValue> findRemovedTagStoreValuesByTag(StorageNodeUpdate update, Tag tag) {
        // Only removed values are searched; a tag with nothing removed yields an empty list.
        return ImmutableList.copyOf(Iterables.filter(update.removed(), TagStoreValuePredicates.tag(tag)));
    }

    protected Iterable<? extends TaggedArtist> createAlbumArtists(StorageNodeUpdate update,
            Iterable<? extends TagStoreValue> values) {
        ImmutableList.Builder<TaggedArtist> artists = ImmutableList.builder();
        for (TagStoreValue value : values) {
            // Every artist gets the same node's albums, and albumsIn runs once per value, so three
            // values query the album mapper three times.
            artists.add(new ImmutableAlbumArtist(model, value.value(), albumsIn(update.storageNode()),
                    update.storageNode()));
        }
        return artists.build();
    }

    protected Iterable<? extends TaggedArtist> createArtists(StorageNodeUpdate update,
            Iterable<? extends TagStoreValue> values) {
        ImmutableList.Builder<TaggedArtist> artists = ImmutableList.builder();
        for (TagStoreValue value : values) {
            // Same loop as createAlbumArtists, but builds plain artists instead of album artists.
            artists.add(new ImmutableArtist(model, value.value(), albumsIn(update.storageNode()),
                    update.storageNode()));
        }
        return artists.build();
    }

    /**
     * The albums of the node, as the model's album mapper finds them.
     */
    protected Collection<? extends TaggedAlbum> albumsIn(StorageNode storageNode) {
        // Without a model there is no mapper to ask, so artists built then carry no albums instead
        // of failing on the null model.
        if (null == model) {
            return Collections.<TaggedAlbum>emptySet();
        }
        return model.getAlbumMapper().retrieve(storageNode);
    }
}
