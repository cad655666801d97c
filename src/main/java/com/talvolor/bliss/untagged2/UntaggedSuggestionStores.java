package com.talvolor.bliss.untagged2;

import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.untagged.UntaggedSuggestionStore;

public class UntaggedSuggestionStores {

    private UntaggedSuggestionStores() {
    }

    /**
     * The store of the library's suggestions, kept in its untagged suggestions file.
     */
    public static UntaggedSuggestionStore create(WorkingFiles workingFiles) {
        return new MapDbUntaggedSuggestionStore(workingFiles.untaggedSuggestionsFile());
    }
}
