/*
 * Turns a batch of storage-node updates into the music-model objects they touch, split into
 * updated and deleted sets. createTagged walks each update and groups its changed values and its
 * removed values by tag. It passes each group to the generator registered for that tag, asking for
 * current values from changed groups and old values from removed groups. The generator map and the
 * constructor's model are only read, and each call to createTagged builds new result sets.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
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

    public static class TaggedUpdates {
        /**
         * Both sets are the ones passed in, not copies. Nothing keeps a Tagged out of both sets
         * when one update adds values that produce it and another removes them.
         */
        public final Set<Tagged> updates, deletions;
        public TaggedUpdates(Set<Tagged> taggedUpdated, Set<Tagged> taggedDeleted) {
            this.updates = taggedUpdated;
            this.deletions = taggedDeleted;
        }
    }

    /**
     * Each tag maps to the generator that turns its values into Tagged objects. A value tagged
     * with anything else is skipped by createTagged.
     */
    private static final Map<Tag, TaggedModelEventGenerator<? extends Tagged>> MUSIC_MODEL_EVENT_GENERATOR_MAP;
    static {
        MUSIC_MODEL_EVENT_GENERATOR_MAP = new HashMap<Tag, TaggedModelEventGenerator<? extends Tagged>>();
        MUSIC_MODEL_EVENT_GENERATOR_MAP.put(CommonTags.ALBUM_ARTIST, TaggedModelEventGenerator.Factory.albumArtistGenerator());
        MUSIC_MODEL_EVENT_GENERATOR_MAP.put(CommonTags.ARTIST, TaggedModelEventGenerator.Factory.artistGenerator());
        MUSIC_MODEL_EVENT_GENERATOR_MAP.put(CommonTags.ALBUM_NAME, TaggedModelEventGenerator.Factory.albumGenerator());
        MUSIC_MODEL_EVENT_GENERATOR_MAP.put(CommonTags.TRACK_NAME, TaggedModelEventGenerator.Factory.trackGenerator());
        MUSIC_MODEL_EVENT_GENERATOR_MAP.put(CommonTags.YEAR, TaggedModelEventGenerator.Factory.yearGenerator());
        MUSIC_MODEL_EVENT_GENERATOR_MAP.put(CommonTags.GENRE, TaggedModelEventGenerator.Factory.genreGenerator());
    }

    private final List<? extends StorageNodeUpdate> sNDiffs;
    private final TaggedModel model;

    public StorageNodeUpdateToTaggedTransformer(TaggedModel model, List<? extends StorageNodeUpdate> sNDiffs) {
        this.model = model;
        this.sNDiffs = sNDiffs;
    }

    public TaggedUpdates createTagged(){

        // Hash sets merge equal Tagged objects produced by different updates or tags, relying on
        // Tagged's equals and hashCode.
        Set<Tagged> taggedUpdated = Sets.newHashSet(), taggedDeleted = Sets.newHashSet();
        for(StorageNodeUpdate storageNodeUpdate : sNDiffs){

            Collection<? extends TagStoreValue> updated = storageNodeUpdate.updated();
            for(Map.Entry<Tag, Collection<TagStoreValue>> entry : partitionTagToValueMap(updated.toArray(new TagStoreValue[updated.size()])).asMap().entrySet()) {
                TaggedModelEventGenerator<? extends Tagged> generator = MUSIC_MODEL_EVENT_GENERATOR_MAP.get(entry.getKey());
                // Tags without a registered generator, such as compilation, are skipped.
                if (generator == null) continue;
                // ImmutableList.copyOf throws if the generator's result contains a null element.
                taggedUpdated.addAll(ImmutableList.copyOf(generator
                        .currentValues(model, storageNodeUpdate, entry.getValue().toArray(new TagStoreValue[entry.getValue().size()]))));
            }

            Collection<? extends TagStoreValue> removed = storageNodeUpdate.removed();
            for(Map.Entry<Tag, Collection<TagStoreValue>> entry : partitionTagToValueMap(removed.toArray(new TagStoreValue[removed.size()])).asMap().entrySet()) {
                TaggedModelEventGenerator<? extends Tagged> generator = MUSIC_MODEL_EVENT_GENERATOR_MAP.get(entry.getKey());
                if (generator == null) continue;
                taggedDeleted.addAll(ImmutableList.copyOf(generator
                        .oldValues(model, storageNodeUpdate, entry.getValue().toArray(new TagStoreValue[entry.getValue().size()]))));
            }
        }

        return new TaggedUpdates(taggedUpdated, taggedDeleted);
    }

    /**
     * Example: values [ARTIST a, ALBUM_NAME b, ARTIST c] become ARTIST -> [a, c] and ALBUM_NAME ->
     * [b]. Each generator therefore gets all values of its tag from one update in one call, in
     * their original order.
     */
    private ArrayListMultimap<Tag, TagStoreValue> partitionTagToValueMap(TagStoreValue... values) {
        ArrayListMultimap<Tag, TagStoreValue> tagToTagStoreValue = ArrayListMultimap.create();
        for (TagStoreValue tagStoreValue : values) {
            tagToTagStoreValue.put(tagStoreValue.taggedAs(), tagStoreValue);
        }
        return tagToTagStoreValue;
    }
}
