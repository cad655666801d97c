/*
 * A single stateless instance whose configure and suggest accept any arguments and do nothing, so
 * no suggestion ever reaches a mapper.
 */
package com.talvolor.bliss.untagged;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.StorageNode;

/**
 * Suggests nothing.
 */
public class NullUntaggedRecognitionStrategy implements UntaggedRecognitionStrategy {
    public static final NullUntaggedRecognitionStrategy INSTANCE = new NullUntaggedRecognitionStrategy();

    private NullUntaggedRecognitionStrategy() {
    }

    public void configure(WriteableUntaggedSuggestionMapper mapper, Client client, WriteableProgressMonitor pm) {
    }

    public void suggest(StorageNode... nodes) {
    }
}
