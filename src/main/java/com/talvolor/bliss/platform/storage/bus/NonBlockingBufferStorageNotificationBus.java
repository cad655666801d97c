package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;

import org.apache.log4j.Logger;

public class NonBlockingBufferStorageNotificationBus extends BoundedBufferStorageNotificationBus {

	private static final Logger LOG = Logger.getLogger(NonBlockingBufferStorageNotificationBus.class);
	
	/**
	 * Buffer up to 1000 storage node events.
	 */
	private static final int MAX_BUFFER_SIZE = 1000;
	/**
	 * The buffer contents are logged at most once over the life of this bus.
	 */
	private boolean loggedYet = false;
	
	public NonBlockingBufferStorageNotificationBus() {
		// Keyed by node. A later event for a buffered node replaces its command but keeps the
		// node's original position.
		super(Collections.synchronizedMap(Maps.<StorageNode, UpdateTuple>newLinkedHashMap()));
	}

	/**
	 * Checks whether the buffer has room for another event,
	 * warning when it is more than 90% full.
	 *
	 * @return true, if the buffer holds fewer than
	 *         MAX_BUFFER_SIZE events, else false.
	 */
	private boolean bufferIsUnderSize()
			throws InterruptedException
	{
		int size = buffer.size();
		// Warns on every event once the size passes 900 of 1000.
		if (((double) size / (double) MAX_BUFFER_SIZE) > 0.9) {
			LOG.warn(NonBlockingBufferStorageNotificationBus.class.getSimpleName() + " is 90% full");
		}
		// When the buffer is full, events for new nodes are dropped and the caller is not blocked.
		// An event for a node already in the buffer still replaces its entry.
		return size < MAX_BUFFER_SIZE;
	}

	@Override
	public void notifyRemovedStorageNode(StorageNode node)
			throws InterruptedException
	{
		if (LOG.isDebugEnabled()) {
			LOG.debug("Removed: " + node);
		}
		// Size check and put share the map's monitor, so no other event can fill the last slot in
		// between.
		synchronized (buffer) {
			if (bufferIsUnderSize() || buffer.containsKey(node)) {
				buffer.put(node, new UpdateTuple(UpdateCommand.DELETE, System.currentTimeMillis()));
			} else {
				logBuffer();
				LOG.warn("buffer is full, not sending remove event for " + node);
			}
		}
	}

	@Override
	public void notifyUpdatedStorageNode(StorageNode... nodes)
			throws InterruptedException
	{
		if (LOG.isDebugEnabled()) {
			LOG.debug("Updated: " + Arrays.toString(nodes));
		}
		synchronized (buffer) {
			for(final StorageNode storageNode: nodes) {
				if (bufferIsUnderSize() || buffer.containsKey(storageNode)) {
					buffer.put(storageNode, new UpdateTuple(UpdateCommand.UPDATE, System.currentTimeMillis()));
				} else {
					logBuffer();
					LOG.warn("buffer is full, not sending update event for " + storageNode);
				}
			}
		}
	}

	private void logBuffer() {
		if (!loggedYet) {
			LOG.debug("Buffered storage node events: " + buffer);
			loggedYet = true;
		}
	}

}
