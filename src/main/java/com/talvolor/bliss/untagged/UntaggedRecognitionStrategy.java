package com.talvolor.bliss.untagged;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.StorageNode;

/**
 * Recognises untagged files and records tagging suggestions for them.
 */
public interface UntaggedRecognitionStrategy {

    void configure(WriteableUntaggedSuggestionMapper mapper, Client client, WriteableProgressMonitor pm);

    /**
     * Suggests tags for untagged files of one folder.
     */
    void suggest(StorageNode... nodes);
}
