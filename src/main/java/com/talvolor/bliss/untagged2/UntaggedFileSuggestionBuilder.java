/*
 * Builds untagged-file suggestions step by step without mutating anything. Each addTags call
 * returns a new builder holding a copied map. build then snapshots the tags into a LinkedHashMap
 * inside a private serializable suggestion that exposes the file and its tags.
 */
package com.talvolor.bliss.untagged2;

import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.untagged.UntaggedFileSuggestion;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import com.talvolor.bliss.platform.storage.StorageNode;
import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class UntaggedFileSuggestionBuilder {

    private final StorageNode file;
    /**
     * A Guava ImmutableMap keeps insertion order, and the copy made in build preserves it.
     */
    private final Map<Tag, String> tags;

    public UntaggedFileSuggestionBuilder(StorageNode file, Map<Tag, String> tags) {
        this.file = file;
        this.tags = tags;
    }

    public static UntaggedFileSuggestionBuilder forFile(StorageNode file) {
        return new UntaggedFileSuggestionBuilder(file, ImmutableMap.<Tag, String>of());
    }

    public UntaggedFileSuggestionBuilder addTags(Tag tag, String value) {
        // Copies all tags into a fresh ImmutableMap. A tag already present makes the map builder
        // throw IllegalArgumentException, so forFile(f).addTags(t, "a").addTags(t, "b") fails on
        // the second call.
        return new UntaggedFileSuggestionBuilder(file, ImmutableMap.<Tag, String>builder().putAll(tags).put(tag, value).build());
    }

    public UntaggedFileSuggestion build() {
        // The copy belongs to the suggestion alone, so builders made afterwards never alter it.
        return new ImmutableUntaggedFileSuggestion(file, Maps.newLinkedHashMap(tags));
    }

    /**
     * Holds the map it is given as is. The builder gives it a LinkedHashMap copy, which the store reads back.
     */
    private static class ImmutableUntaggedFileSuggestion implements UntaggedFileSuggestion, Serializable {

        private final StorageNode file;
        private final Map<Tag, String> tags;

        public ImmutableUntaggedFileSuggestion(StorageNode file, Map<Tag, String> tags) {
            this.file = file;
            this.tags = tags;
        }

        @Override
        public StorageNode getFile() {
            return file;
        }

        @Override
        public Map<Tag, String> getSuggestedTags() {
            return tags;
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE).append("for file", file).append("tags", tags).toString();
        }
    }
}
