package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * Buffers storage node notifications, blocking senders while the wrapped bus has pending work or the buffer is full.
 *
 */
class BlockingLowPriorityBufferStorageNotificationBus extends BoundedBufferStorageNotificationBus {
	private static final Logger LOG = Logger.getLogger(BlockingLowPriorityBufferStorageNotificationBus.class);
	private static final int MAX_BUFFER_SIZE = 50;

	private final StorageNotificationBusNotifiable wrappedBus;


	public BlockingLowPriorityBufferStorageNotificationBus(StorageNotificationBusNotifiable wrapped) {
		// The linked map keeps arrival order, which the flusher relies on when grouping
		// consecutive events; the synchronized wrapper gives the map its own monitor, used for
		// waiting and notifying.
		super(Collections.synchronizedMap(Maps.<StorageNode, BoundedBufferStorageNotificationBus.UpdateTuple>newLinkedHashMap()));
		wrappedBus = wrapped;
	}

	// Waits until the wrapped bus is idle and the buffer has room.
	private void waitForOpportunityToSend() throws InterruptedException {
		boolean waitingWorkRecorded = false;
		String msg = this.getClass().getSimpleName() + " is full, waiting until space is made";
		// Blocks while the wrapped bus is busy or more than MAX_BUFFER_SIZE entries are held, so
		// up to 51 entries can be buffered before senders block.
		while (wrappedBus.hasPendingWork() || buffer.size() > MAX_BUFFER_SIZE) {
			try {
				if (!waitingWorkRecorded) {
					waitingWorkRecorded = true;
					// Records one unit of progress work per wait, matched by exactly one worked()
					// on the normal exit and on the interrupt exit.
					notifyProgressMonitorWillWork(1, msg);
				}
				synchronized (buffer) {
					if (LOG.isDebugEnabled()) {
						LOG.debug(msg);
					}
					// wait() releases the buffer monitor the caller holds, letting the flusher
					// drain entries. The one second timeout rechecks the wrapped bus even when no
					// notifyAll arrives.
					buffer.wait(1000);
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
	public void notifyRemovedStorageNode(StorageNode node) throws InterruptedException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Removed: " + node);
		}
		/*
		 * Blocking call - waits for room, then adds to the buffer and notes the time.
		 */
		synchronized (buffer) {
			waitForOpportunityToSend();
			buffer.put(node, new UpdateTuple(UpdateCommand.DELETE, System.currentTimeMillis()));
		}
	}

	@Override
	public void notifyUpdatedStorageNode(StorageNode... nodes) throws InterruptedException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Updated: " + Arrays.toString(nodes));
		}
		/*
		 * Blocking call - waits for room, then adds to the buffer and notes the time.
		 */
		synchronized (buffer) {
			for (StorageNode storageNode : nodes) {
				// Waits before every node, so a large array is admitted one node at a time as room
				// appears.
				waitForOpportunityToSend();
				buffer.put(storageNode, new UpdateTuple(UpdateCommand.UPDATE, System.currentTimeMillis()));
			}
		}
	}
}
