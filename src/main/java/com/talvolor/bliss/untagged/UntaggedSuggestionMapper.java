package com.talvolor.bliss.untagged;

import com.talvolor.util.Option;

import java.io.IOException;

/**
 * The tagging suggestions made for folders of untagged files.
 */
public interface UntaggedSuggestionMapper {

    Iterable<UntaggedSuggestion> all() throws IOException;

    /** The suggestions from startIndex to endIndex, both included */
    Iterable<UntaggedSuggestion> suggestions(int startIndex, int endIndex) throws IOException;

    /** The suggestions for the folder of the given path */
    Iterable<UntaggedSuggestion> suggestions(String parentPath) throws IOException;

    Option<UntaggedSuggestion> find(String folderName) throws IOException;

    int totalSize() throws IOException;

    void delete(UntaggedSuggestion toDelete) throws IOException;

    void shutdown();
}
