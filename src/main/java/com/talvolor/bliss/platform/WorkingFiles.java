package com.talvolor.bliss.platform;

import java.io.File;

/**
 * One file location for each store the application keeps on disk: the stores of
 * platform2.WorkingFiles plus the file info, online suggestion, lookup and explicit release
 * stores.
 */
public interface WorkingFiles extends com.talvolor.bliss.platform2.WorkingFiles {

    File fileInfoFile();

    File untaggedSuggestionsOnlineFile();

    File lookupServiceFile();

    File explicitLinkedReleasesFile();
}
