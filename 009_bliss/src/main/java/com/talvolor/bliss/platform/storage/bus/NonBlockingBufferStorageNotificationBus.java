package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * A storage bus that won't block if buffers get to capacity.
 */
public class NonBlockingBufferStorageNotificationBus extends
        BoundedBufferStorageNotificationBus {

    private static final Logger LOG = Logger.getLogger(NonBlockingBufferStorageNotificationBus.class);
    private static final int MAX_BUFFER_SIZE = 1000;
    
    public NonBlockingBufferStorageNotificationBus() {
        // Keyed by node in insertion order, so a second event for a node already in this map
        // replaces its tuple in place instead of adding an entry.
        super(Collections.synchronizedMap(Maps.<StorageNode,UpdateTuple>newLinkedHashMap()));
    }

    /**
     * This will log percentages used for warning 
     * 
     * @return true if there is room in the buffer
     */
    private boolean bufferIsUnderSize() throws InterruptedException {
        int size = buffer.size();
        // 0.9 of 1000 means any size from 901 up logs this warning, on every check, so a full
        // buffer warns once per incoming event.
        if ((size / (double)MAX_BUFFER_SIZE) > 0.9) {
            LOG.warn(NonBlockingBufferStorageNotificationBus.class.getSimpleName() + " is 90% full");
        }
        // There is room only below 1000 entries. Callers still accept an event for a node that is
        // already buffered, since it only replaces that node's entry.
        if (size < MAX_BUFFER_SIZE) {
            return true;
        }
        return false;
    }
    
    private boolean loggedYet = false;
    
    @Override
	public void notifyRemovedStorageNode(StorageNode node) throws InterruptedException {
    	if (LOG.isDebugEnabled()) {
    		LOG.debug("Removed: " + node);
    	}
        // Holding the buffer lock across the size check and the put stops two callers from both
        // seeing 999 and pushing the size past the cap.
        synchronized (buffer) {
            if (buffer.containsKey(node) || bufferIsUnderSize()) {
                buffer.put(node, new UpdateTuple(UpdateCommand.DELETE, System.currentTimeMillis()));
            } else {
                logBuffer();
                LOG.warn("buffer is full, not sending remove event for " + node);
            }
		}
	}
    
    /**
     * Call with buffer locked.
     */
    private void logBuffer() {
        // loggedYet is never reset, so the buffer contents are dumped at most once per instance.
        if (!loggedYet) {
            LOG.debug("Buffered storage node events: " + buffer);
            loggedYet = true;
        }
    }

	@Override
	public void notifyUpdatedStorageNode(StorageNode... nodes) throws InterruptedException {
    	if (LOG.isDebugEnabled()) {
    		LOG.debug("Updated: " + Arrays.toString(nodes));
    	}
        synchronized (buffer) {
            // Each node is checked on its own, so a batch can be partly accepted and partly
            // dropped.
            for (StorageNode storageNode : nodes) {
                if (buffer.containsKey(storageNode) || bufferIsUnderSize()) {
                    buffer.put(storageNode, new UpdateTuple(UpdateCommand.UPDATE, System.currentTimeMillis()));
                } else {
                    logBuffer();
                    LOG.warn("buffer is full, not sending update event for " + storageNode);
                }
            }
		}
	}
}
