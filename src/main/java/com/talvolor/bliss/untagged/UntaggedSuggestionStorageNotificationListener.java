/*
 * Passes updated storage nodes to a recognition strategy on one background daemon thread.
 * nodeUpdated wraps each batch in a FileParentDelayed and offers it to a resetting delay queue.
 * The Consumer loop takes batches as they become ready and calls suggest, logging any failure and
 * moving on. The constructor starts the loop; tagStoreClosed ends it by clearing alive and
 * interrupting the thread. Node removals and store clears are ignored.
 */
package com.talvolor.bliss.untagged;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNotificationListener;
import com.talvolor.bliss.platform.tagindex.model.TagStoreListener;
import com.talvolor.concurrent.ResettingDelayQueue;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class UntaggedSuggestionStorageNotificationListener implements StorageNotificationListener, TagStoreListener {

	private static final Logger LOG = Logger.getLogger(UntaggedSuggestionStorageNotificationListener.class);
	private final UntaggedRecognitionStrategy recogStrategy;
	private final ResettingDelayQueue<FileParentDelayed> delayQueue = new ResettingDelayQueue<FileParentDelayed>();
	/**
	 * With one thread, batches are suggested one at a time in the order the queue releases them;
	 * the daemon flag keeps the thread from holding the JVM open.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true)
			.setNameFormat(UntaggedSuggestionStorageNotificationListener.this.getClass().getSimpleName()).build());
	private boolean alive = true;

	private final class Consumer implements Runnable {

		@Override
		public void run() {
			try {
				while (alive) {
					FileParentDelayed take = delayQueue.take();
					try {
						// Catching Throwable per batch keeps one failing batch from ending the
						// only consumer thread.
						recogStrategy.suggest(Iterables.toArray(take.nodes, StorageNode.class));
					} catch (Throwable t) {
						LOG.error("Caught throwable when suggesting tags for " + Joiner.on(",").join(take.nodes) + ". Will take next untagged files.", t);
					}
				}
			} catch (InterruptedException e) {
				// Reached when shutdownNow interrupts the blocking take, which ends the thread.
				LOG.info("Interrupted while waiting for untagged files");
			}
		}
	}


	public UntaggedSuggestionStorageNotificationListener(UntaggedRecognitionStrategy recogStrategy) {
		this.recogStrategy = recogStrategy;
		// The consumer is running before any event can arrive.
		executor.submit(new Consumer());
	}

	@Override
	public void nodeRemoved(StorageNode node) {
	}

	@Override
	public void nodeUpdated(StorageNode... node) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Received updated untagged: " + Joiner.on(",").join(node));
		}
		// ImmutableList.copyOf snapshots the varargs array and throws on null elements.
		delayQueue.offer(FileParentDelayed.forNodes(ImmutableList.copyOf(node)));
	}

	@Override
	public void tagStoreCleared() {
	}

	@Override
	public void tagStoreClosed() {
		alive = false;
		// Clearing alive alone would not wake a thread blocked in take; shutdownNow interrupts it.
		executor.shutdownNow();
	}
}
