package com.talvolor.bliss.untagged2;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.untagged.UntaggedRecognitionStrategy;
import com.talvolor.bliss.untagged.UntaggedSuggestionMapper;
import com.talvolor.util.Tuple;

/**
 * Makes the suggestion mapper and the configured recognition strategy of a client's library.
 */
public interface UntaggedRecognitionStrategyFactory {

    Tuple<UntaggedSuggestionMapper, UntaggedRecognitionStrategy> create(Client client, WriteableProgressMonitor pm);
}
