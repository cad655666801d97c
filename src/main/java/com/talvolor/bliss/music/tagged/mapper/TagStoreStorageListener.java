package com.talvolor.bliss.music.tagged.mapper;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.bliss.platform.storage.model.StorageNotificationListener;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.platform.tagindex.model.TagStoreStorageException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Updates a {@link TagIndex} when OS specific events relating to a
 * {@link StorageNode} are received.
 */
public class TagStoreStorageListener implements StorageNotificationListener {
    
    private static final Logger LOG = Logger.getLogger(TagStoreStorageListener.class);
    
    /** {@link TagIndex} to be updated when notifications are received */
    private final TagIndex tagStore;

    /**
     * Public constructor.
     * 
     * @param tagStore
     *            {@link TagIndex} to be updated after receiving storage
     *            notifications.
     */
    public TagStoreStorageListener(TagIndex tagStore) {
        this.tagStore = tagStore;
    }

    /**
     * Stores the added nodes that exist in {@link #tagStore}.
     * 
     * @param node
     *            added {@link StorageNode}s
     */
    public void nodeAdded(StorageNode... node) {
        // The guard skips building the message when debug logging is off.
        if(LOG.isDebugEnabled()) {
            LOG.debug("nodeAdded: "+node);
        }
        store(node);
    }

    /**
     * Update {@link #tagStore} for each storage node that exists. The storage
     * for all nodes is updated in a single transaction.
     * 
     * @param node
     *            {@link StorageNode}s to update
     */
    private void store(StorageNode... node) {
        try {
            // Only nodes that satisfy StorageNodePredicates.EXISTS at this moment are passed on. A
            // node that is gone by the time the event is handled is dropped, and the rest go to
            // the tag store in a single call.
            tagStore.store(Iterables.toArray(Iterables.filter(ImmutableList.copyOf(node), StorageNodePredicates.EXISTS),
                    StorageNode.class));
        }
        catch (TagStoreStorageException e) {
            LOG.warn("Couldn't store nodes " + Arrays.toString(node) + ". "
                    + "These nodes may not be recorded.", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void nodeRemoved(StorageNode node) {
        if(LOG.isDebugEnabled()) {
            LOG.debug("nodeDeleted: "+node);
        }
        // Unlike store, no existence filter is applied here, and nothing is caught.
        tagStore.delete(node);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void nodeUpdated(StorageNode... node) {
        if(LOG.isDebugEnabled()) {
            LOG.debug("nodeUpdated: "+node);
        }
        // The file changed on disk, so its cached tags are dropped before they are read again.
        for (StorageNode sn : node) {
            sn.flushCache();
        }
        store(node);
    }

}
