/*
 * Turns storage-node diffs into sets of music-model elements that were updated and that were
 * deleted. Each diff's updated and removed tag values are grouped by tag, and each group goes to
 * the generator registered for that tag in a fixed table: current values for updates, old values
 * for removals. The two sets are returned together in TaggedUpdates.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.model.CommonTags;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValue;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StorageNodeUpdateToTaggedTransformer {

    /**
     * Filled once in the static block below and only read afterwards. Only values whose tag is one
     * of these six keys can be handled, because createTagged looks up the generator with no
     * fallback.
     */
    private static final Map<Tag, TaggedModelEventGenerator<? extends Tagged>> MUSIC_MODEL_EVENT_GENERATOR_MAP = new HashMap<Tag, TaggedModelEventGenerator<? extends Tagged>>();

    static {
        MUSIC_MODEL_EVENT_GENERATOR_MAP.put(CommonTags.ALBUM_ARTIST, TaggedModelEventGenerator.Factory.albumArtistGenerator());
        MUSIC_MODEL_EVENT_GENERATOR_MAP.put(CommonTags.ARTIST, TaggedModelEventGenerator.Factory.artistGenerator());
        MUSIC_MODEL_EVENT_GENERATOR_MAP.put(CommonTags.ALBUM_NAME, TaggedModelEventGenerator.Factory.albumGenerator());
        MUSIC_MODEL_EVENT_GENERATOR_MAP.put(CommonTags.TRACK_NAME, TaggedModelEventGenerator.Factory.trackGenerator());
        MUSIC_MODEL_EVENT_GENERATOR_MAP.put(CommonTags.YEAR, TaggedModelEventGenerator.Factory.yearGenerator());
        MUSIC_MODEL_EVENT_GENERATOR_MAP.put(CommonTags.GENRE, TaggedModelEventGenerator.Factory.genreGenerator());
    }

    /**
     * Holds the two result sets as built; the fields are public and the sets are not copied.
     */
    public static class TaggedUpdates {
        public final Set<Tagged> updates;
        public final Set<Tagged> deletions;
        public TaggedUpdates(Set<Tagged> taggedUpdated, Set<Tagged> taggedDeleted) {
            this.updates = taggedUpdated;
            this.deletions = taggedDeleted;
        }
    }

    private final List<? extends StorageNodeUpdate> snDiffs;
    private final TaggedModel model;

    public StorageNodeUpdateToTaggedTransformer(final TaggedModel model, List<? extends StorageNodeUpdate> snDiffs) {
        this.model = model;
        this.snDiffs = snDiffs;
    }

    public TaggedUpdates createTagged() {
        // Hash sets, so an element produced by several diffs or groups appears once.
        Set<Tagged> taggedUpdated = Sets.newHashSet();
        Set<Tagged> taggedDeleted = Sets.newHashSet();
        for (StorageNodeUpdate storageNodeUpdate : snDiffs) {

            Collection<? extends TagStoreValue> updated = storageNodeUpdate.updated();
            // Each group passed to a generator holds at least one value, since the multimap only
            // has keys it was given values for; the generator's array building depends on that.
            for (Map.Entry<Tag, Collection<TagStoreValue>> entry : partitionTagToValueMap(updated.toArray(new TagStoreValue[updated.size()])).asMap().entrySet()) {
                taggedUpdated.addAll(ImmutableList.copyOf(MUSIC_MODEL_EVENT_GENERATOR_MAP.get(entry.getKey()).currentValues(model, storageNodeUpdate, entry.getValue().toArray(new TagStoreValue[entry.getValue().size()]))));
            }

            Collection<? extends TagStoreValue> removed = storageNodeUpdate.removed();
            // Removed values use oldValues, so deletions describe the elements as they were before
            // the change.
            for (Map.Entry<Tag, Collection<TagStoreValue>> entry : partitionTagToValueMap(removed.toArray(new TagStoreValue[removed.size()])).asMap().entrySet()) {
                taggedDeleted.addAll(ImmutableList.copyOf(MUSIC_MODEL_EVENT_GENERATOR_MAP.get(entry.getKey()).oldValues(model, storageNodeUpdate, entry.getValue().toArray(new TagStoreValue[entry.getValue().size()]))));
            }
        }
        return new TaggedUpdates(taggedUpdated, taggedDeleted);
    }

    /**
     * Groups values by their tag, keeping order and duplicates. Example: [ARTIST a, ALBUM_NAME b,
     * ARTIST c] gives ARTIST to [a, c] and ALBUM_NAME to [b].
     */
    private ArrayListMultimap<Tag, TagStoreValue> partitionTagToValueMap(TagStoreValue... values) {
        ArrayListMultimap<Tag, TagStoreValue> tagToTagStoreValue = ArrayListMultimap.create();
        for (TagStoreValue tagStoreValue : values) {
            tagToTagStoreValue.put(tagStoreValue.taggedAs(),tagStoreValue);
        }
        return tagToTagStoreValue;
    }
}
