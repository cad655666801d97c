/*
 * A single shared mapper that is always empty. Every query returns an empty list, none or zero,
 * and add, delete and shutdown return at once, so no method here throws the declared IOException.
 */
package com.talvolor.bliss.untagged;

import com.talvolor.util.Option;
import com.google.common.collect.ImmutableList;

/**
 * Holds no suggestions and keeps none.
 */
public class NullUntaggedSuggestionMapper implements WriteableUntaggedSuggestionMapper {
    public static final NullUntaggedSuggestionMapper INSTANCE = new NullUntaggedSuggestionMapper();

    private NullUntaggedSuggestionMapper() {
    }

    public Iterable<UntaggedSuggestion> all() {
        return ImmutableList.of();
    }

    public Iterable<UntaggedSuggestion> suggestions(int startIndex, int endIndex) {
        return ImmutableList.of();
    }

    public Iterable<UntaggedSuggestion> suggestions(String parentPath) {
        return ImmutableList.of();
    }

    public Option<UntaggedSuggestion> find(String folderName) {
        // Returns none for every folder name.
        return Option.none();
    }

    public int totalSize() {
        return 0;
    }

    public void delete(UntaggedSuggestion toDelete) {
    }

    public void add(UntaggedSuggestion suggestion) {
    }

    public void shutdown() {
    }
}
