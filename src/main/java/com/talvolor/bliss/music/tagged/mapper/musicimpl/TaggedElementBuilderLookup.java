/*
 * Chooses, for each tag, the builder that turns a storage node update's value into a tagged
 * element, and forwards currentValue and oldValue to it. Album names go to one album builder made
 * once from the model. Any other tag gets a fresh anonymous builder that asks
 * QueryUtils.createTagged for the element, treating removed values like current ones.
 */
package com.talvolor.bliss.music.tagged.mapper.musicimpl;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.music.tagged.query.QueryUtils;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValue;

/**
 * Builds the tagged element of a tag value with the builder for its tag: albums, album artists,
 * artists, tracks, years, genres, or a plain tagged value for other tags.
 */
public class TaggedElementBuilderLookup<T extends Tagged> {

    private final TaggedModel model;
    private final TaggedElementBuilder<?> albumBuilder;

    public TaggedElementBuilderLookup(TaggedModel model) {
        this.model = model;
        // Built once and reused for every album-name lookup, unlike the per-call builders for
        // other tags.
        this.albumBuilder = AlbumBuilder.newAlbumBuilder(model);
    }

    public T currentValue(Tag tag, StorageNodeUpdate update, TagStoreValue value) {
        return builderFor(tag).currentValue(update, value);
    }

    public T oldValue(Tag tag, StorageNodeUpdate update, TagStoreValue value) {
        return builderFor(tag).oldValue(update, value);
    }

    @SuppressWarnings("unchecked")
    private TaggedElementBuilder<T> builderFor(final Tag tag) {
        if (CommonTags.ALBUM_NAME.equals(tag)) {
            // Unchecked cast: callers asking for album names must use a T that the album builder's
            // elements satisfy.
            return (TaggedElementBuilder<T>) albumBuilder;
        }
        return new TaggedElementBuilder<T>(model) {
            @Override
            protected T forCurrentValue(StorageNodeUpdate update, TagStoreValue value) {
                return (T) QueryUtils.createTagged(model, tag, value.value(), update.storageNode());
            }

            @Override
            protected T forDeletedValue(StorageNodeUpdate update, TagStoreValue value) {
                // A removed value is built from its tag, value and node exactly as a current one;
                // for example, a deleted year yields the same year element.
                return forCurrentValue(update, value);
            }
        };
    }
}
