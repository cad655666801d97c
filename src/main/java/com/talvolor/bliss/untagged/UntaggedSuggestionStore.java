package com.talvolor.bliss.untagged;

import java.io.IOException;

/**
 * Keeps tagging suggestions, one per folder of untagged files.
 */
public interface UntaggedSuggestionStore {

    Iterable<UntaggedSuggestion> all() throws IOException;

    void add(UntaggedSuggestion suggestion) throws IOException;

    void delete(UntaggedSuggestion toDelete) throws IOException;

    /** The suggestions from startIndex to endIndex, both included */
    Iterable<UntaggedSuggestion> get(int startIndex, int endIndex) throws IOException;

    Iterable<UntaggedSuggestion> get(String parentPath) throws IOException;

    int totalSize();

    void clear();

    void shutdown();
}
