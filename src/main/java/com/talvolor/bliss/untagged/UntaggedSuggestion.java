package com.talvolor.bliss.untagged;

import com.talvolor.bliss.platform.storage.StorageNode;

import java.io.File;
import java.io.Serializable;

/**
 * The candidate releases that a folder of untagged files may be.
 */
public interface UntaggedSuggestion extends Serializable {

    String getTitle();

    Iterable<StorageNode> getUntaggedNodes();

    /** The files of the untagged nodes */
    Iterable<File> getUntaggedFiles();

    Iterable<Candidate> getCandidates();
}
