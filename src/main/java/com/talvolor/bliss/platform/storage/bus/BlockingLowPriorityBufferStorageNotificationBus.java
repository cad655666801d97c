package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * Special implementation that blocks while the wrapped bus has pending work or the buffer is full,
 * to avoid filling up the buffer with low priority events.
 */
class BlockingLowPriorityBufferStorageNotificationBus extends BoundedBufferStorageNotificationBus {
    private static final Logger LOG = Logger.getLogger(BlockingLowPriorityBufferStorageNotificationBus.class);

    /**
     * Max of buffer is 50.
     */
    private static final int MAX_BUFFER_SIZE = 50;

    private final StorageNotificationBusNotifiable wrappedBus;

    public BlockingLowPriorityBufferStorageNotificationBus(final StorageNotificationBusNotifiable storageNotificationBusNotifiable) {
        // The synchronized map uses itself as its lock, so synchronized (buffer) blocks keep map
        // calls from other threads out, and the flusher's notifyAll on the map wakes waiters.
        // LinkedHashMap keeps first-insertion order for flushing.
        super(Collections.synchronizedMap(Maps.<StorageNode, UpdateTuple>newLinkedHashMap()));
        this.wrappedBus = storageNotificationBusNotifiable;
    }

    /**
     * Blocks the caller until the wrapped bus is idle and the buffer holds at most 50 entries,
     * rechecking at least every second. The single progress unit it records is always matched,
     * including on interrupt.
     */
    private void waitForOpportunityToSend() throws InterruptedException {
        boolean waitingWorkRecorded = false;
        String msg = this.getClass().getSimpleName() + " is full, waiting until space is made";

        while (wrappedBus.hasPendingWork() || buffer.size() > MAX_BUFFER_SIZE) {
            try {
                if (!waitingWorkRecorded) {
                    waitingWorkRecorded = true;
                    notifyProgressMonitorWillWork(1, msg);
                }
                synchronized (buffer) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(msg);
                    }
                    //Wait for the buffer to be flushed, or time out and check again.
                    buffer.wait(1000L);
                }
            } catch (InterruptedException e) {
                if (waitingWorkRecorded) {
                    notifyProgressMonitorWorked(1, msg);
                }
                throw e;
            }
        }
        if (waitingWorkRecorded) {
            notifyProgressMonitorWorked(1, msg);
        }
    }

    @Override
    public void notifyRemovedStorageNode(final StorageNode node) throws InterruptedException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Removed: " + node);
        }
        synchronized (buffer) {
            waitForOpportunityToSend();
            // A node already buffered keeps its place but gets the new command and timestamp,
            // which restarts its buffer period.
            buffer.put(node, new BoundedBufferStorageNotificationBus.UpdateTuple(BoundedBufferStorageNotificationBus.UpdateCommand.DELETE, System.currentTimeMillis()));
        }
    }

    @Override
    public void notifyUpdatedStorageNode(final StorageNode... nodes) throws InterruptedException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Updated: " + Arrays.toString(nodes));
        }
        // The lock is released during each wait, so other producers may interleave between these
        // nodes.
        synchronized (buffer) {
            //Push all of the notifications in.
            for (StorageNode storageNode : nodes) {
                //For each node, we need to wait until we can have a notification in the buffer
                waitForOpportunityToSend();

                //Record each buffered item in the progress monitor.
                notifyBufferingProgressMonitorWillWork(storageNode);
                buffer.put(storageNode, new BoundedBufferStorageNotificationBus.UpdateTuple(BoundedBufferStorageNotificationBus.UpdateCommand.UPDATE, System.currentTimeMillis()));
            }
        }
    }
}
