/*
 * Adds recording of a suggestion to the read-only mapper.
 */
package com.talvolor.bliss.untagged;

import java.io.IOException;

public interface WriteableUntaggedSuggestionMapper extends UntaggedSuggestionMapper {

    void add(UntaggedSuggestion suggestion) throws IOException;
}
