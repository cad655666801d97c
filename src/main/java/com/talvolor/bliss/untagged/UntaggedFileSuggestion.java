package com.talvolor.bliss.untagged;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;

import java.io.Serializable;
import java.util.Map;

/**
 * The tags suggested for one untagged file.
 */
public interface UntaggedFileSuggestion extends Serializable {

    StorageNode getFile();

    Map<Tag, String> getSuggestedTags();
}
