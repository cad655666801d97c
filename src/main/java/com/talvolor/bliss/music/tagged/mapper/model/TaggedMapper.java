package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.platform.storage.StorageNode;

import java.util.Collection;

/**
 * Finds the tagged elements of one type.
 */
public interface TaggedMapper<T extends Tagged> {

    Collection<T> retrieveAll();

    Collection<T> retrieve(String name);

    /**
     * The elements held by the given storage nodes.
     */
    Collection<T> retrieve(StorageNode... sns);

    /**
     * The storage nodes holding an element of the same tag and name.
     */
    Collection<StorageNode> getAllStorageNodesForTagged(Tagged element);
}
