package com.talvolor.bliss.untagged;

import java.io.Serializable;
import java.net.URI;
import java.net.URL;

/**
 * A release that untagged files may be, with the tags it gives each file.
 */
public interface Candidate extends Serializable {

    String getTitle();

    /** Identifies the release in its source */
    URI getSource();

    /** Where the release's data can be seen */
    URL getLocation();

    Iterable<UntaggedFileSuggestion> getFileTagSuggestions();
}
