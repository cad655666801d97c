/*
 * Collects storage node update and delete events in a shared map and, on a scheduled thread,
 * regularly moves every event older than BUFFER_PERIOD into batches for the listeners. Updates are
 * grouped under their node's parent and deletes under the node itself, and consecutive entries
 * with the same group and command become one batch. Batches go to a single worker thread one at a
 * time, guarded by a one-permit semaphore that each batch releases when done, so the flusher
 * blocks until the previous batch finishes. After each pass the buffer's monitor is notified so
 * that threads waiting for room can retry.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.model.ProgressMonitor;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNotificationListener;
import com.talvolor.bliss.platform.storage.model.StorageNotificationPredicate;
import com.talvolor.bliss.platform2.MutableInMemoryProgressMonitor;
import com.talvolor.util.ThreadFactories;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Buffers storage node notifications and periodically flushes them to the listeners in batches grouped by parent.
 * 
 */
public abstract class BoundedBufferStorageNotificationBus extends StorageNotificationBusNotifiableWithListeners {
	/**
	 * UPDATE entries become StorageNotificationUpdate batches and DELETE entries
	 * StorageNotificationRemoval batches; a null command, which only occurs before the first
	 * entry, adds nothing.
	 */
	protected enum UpdateCommand {
		UPDATE, DELETE
	}

	private static final Logger LOG = Logger.getLogger(BoundedBufferStorageNotificationBus.class);

	/*
	 * An event is flushed once it has been in the buffer longer than this many milliseconds.
	 */
	public static final int BUFFER_PERIOD = 1000;
	/**
	 * Seconds between the end of one flush pass and the start of the next, because the flusher is
	 * scheduled with fixed delay in TimeUnit.SECONDS; with BUFFER_PERIOD an event waits more than
	 * one second and, apart from time spent flushing, up to about two.
	 */
	protected static final int BUFFER_FLUSH_PERIOD = 1;
	/*
	 * Pending events keyed by node; a newer event for the same node replaces the older one.
	 */
	protected final Map<StorageNode, UpdateTuple> buffer;
	/**
	 * Runs both the size logger and the BufferFlusher; fixed-delay scheduling means a flush pass
	 * never overlaps the next one.
	 */
	private final ScheduledExecutorService scheduledBufferFlusher= Executors.newScheduledThreadPool(4,
		ThreadFactories.daemonWithNameFormat(getClass().getSimpleName() + "-buffer flush %s"));
	/**
	 * One permit, acquired by the flusher before each batch is queued and released by the batch
	 * when it finishes, so at most one batch is queued or running at a time.
	 */
	private final Semaphore snNotifSemaphore = new Semaphore(1);
	/**
	 * Single daemon thread that runs the batches in the order they are queued.
	 */
	private final ExecutorService storageNoticationListenerWorker = Executors.newSingleThreadExecutor(ThreadFactories.daemonWithNameFormat(getClass().getSimpleName() + "-notification worker"));

	/**
	 * Each future is set once; the null checks keep a repeated call from scheduling a second task.
	 */
	private ScheduledFuture<?> bufferMonitor;
	private ScheduledFuture<?> listenerNotifier;
	/**
	 * Volatile because hasPendingWork reads it on caller threads while the flusher thread writes
	 * it; it covers a batch that has left the buffer but is still waiting for the semaphore.
	 */
	private volatile boolean isSendingToNextListener;
	/**
	 * One monitor shared by indexing batches and by subclasses' waits, and returned by
	 * getProgressMonitor.
	 */
	private final WriteableProgressMonitor monitor = new MutableInMemoryProgressMonitor();

	/**
	 * Lets subclasses report on the same monitor; callers pair willWork with a worked of the same
	 * amount, as the batch code here does.
	 */
	protected void notifyProgressMonitorWillWork(int work, String description) {
		monitor.willWork(work, description);
	}

	protected void notifyProgressMonitorWorked(int work, String description) {
		monitor.worked(work, description);
	}

	/**
	 * Scheduling starts here, so the first flush pass runs at once (initial delay 0) and the size
	 * logger after one second, then every five.
	 */
	public BoundedBufferStorageNotificationBus(Map<StorageNode, UpdateTuple> buffer) {
		this.buffer = buffer;
		scheduleBufferMonitor();
		startConsumersAndNotifier();
	}

	private ScheduledFuture<?> scheduleBufferMonitor() {
		if (bufferMonitor == null) {
			bufferMonitor = scheduledBufferFlusher.scheduleWithFixedDelay(new Runnable() {
				// Size last logged, so a line is written only on change; sizes 0, 0, 3, 3, 0
				// across runs log only 3 and then 0.
				private int lastLatest = 0;

				@Override
				public void run() {
					int latest = buffer.size();
					if (latest != lastLatest) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("Buffered storage node events size: " + latest + " inside " + BoundedBufferStorageNotificationBus.this.getClass().getSimpleName());
						}
						lastLatest = latest;
					}
				}
			}, 1, 5, TimeUnit.SECONDS);
		}
		return bufferMonitor;
	}

	/**
	 * Sends one batch to every listener and releases the semaphore once all of them have been notified, so that
	 * batches go out one after another.
	 * 
	 */
	private static abstract class StorageNotification implements Runnable {
		private final Semaphore completeSemaphore;
		private final List<StorageNotificationListener> listeners;

		public StorageNotification(List<StorageNotificationListener> listeners, Semaphore semaphore) {
			this.listeners = listeners;
			this.completeSemaphore = semaphore;
		}

		@Override
		public void run() {
			try {
				for (StorageNotificationListener listener : listeners) {
					sendUpdates(listener);
					if (LOG.isDebugEnabled()) {
						LOG.debug("Sent updates: " + this);
					}
				}
			} catch (Throwable t) {
				LOG.error("Exception thrown when notifying storage node listeners of changes: " + this, t);
			} finally {
				// Released in finally so the flusher waiting in acquire is not left blocked when a
				// listener throws; a throw also ends the loop, so later listeners do not get this
				// batch.
				completeSemaphore.release();
			}
		}

		abstract protected void sendUpdates(StorageNotificationListener listener);
	}

	private static class StorageNotificationUpdate extends StorageNotification implements Runnable {
		private final Collection<StorageNode> snBatch;
		private final WriteableProgressMonitor monitor;

		public StorageNotificationUpdate(List<StorageNotificationListener> listeners, Semaphore semaphore, Collection<StorageNode> snBatches, WriteableProgressMonitor monitor) {
			super(listeners, semaphore);
			this.snBatch = snBatches;
			this.monitor = monitor;
		}

		@Override
		protected void sendUpdates(StorageNotificationListener listener) {
			String workDescription = "Indexing";
			// Recorded per listener: with two listeners and a batch of 5 the monitor sees
			// willWork(5) and worked(5) twice.
			monitor.willWork(snBatch.size(), workDescription);
			boolean recordedWorkedActivity = false;
			try {
				// An interrupt here skips nodeUpdated for this listener, but the finally still
				// records the work so the monitor stays balanced.
				Thread.sleep(100);
				listener.nodeUpdated(snBatch.toArray(new StorageNode[snBatch.size()]));
				monitor.worked(snBatch.size(), workDescription);
				recordedWorkedActivity = true;
			} catch (InterruptedException e) {
				LOG.warn("Interrupted while sleeping between SN batch notification");
			} finally {
				// Also covers a runtime exception from nodeUpdated, which then propagates to run's
				// catch.
				if (!recordedWorkedActivity) {
					monitor.worked(snBatch.size(), workDescription);
				}
			}
		}

		@Override
		public String toString() {
			return "Update " + snBatch;
		}
	}

	private static class StorageNotificationRemoval extends StorageNotification implements Runnable {
		private final List<StorageNode> toDelete;

		public StorageNotificationRemoval(List<StorageNotificationListener> storageNotificationListeners, Semaphore snNotifSemaphore, List<StorageNode> toDelete) {
			super(storageNotificationListeners, snNotifSemaphore);
			this.toDelete = toDelete;
		}

		@Override
		protected void sendUpdates(StorageNotificationListener listener) {
			for (StorageNode delete : toDelete) {
				listener.nodeRemoved(delete);
			}
		}

		@Override
		public String toString() {
			return "Remove " + toDelete;
		}
	}

	protected static class UpdateTuple {
		private final UpdateCommand command;
		/**
		 * Time the event was put in the buffer; a later put for the same node replaces the tuple
		 * and so restarts its wait.
		 */
		private final long lastModified;

		public UpdateTuple(UpdateCommand cmd, long lastModified) {
			this.command = cmd;
			this.lastModified = lastModified;
		}
	}

	private class BufferFlusher implements Runnable {
		@Override
		public void run() {
			// Catching everything keeps the task scheduled, since a fixed-delay task that throws
			// is not run again.
			try {
				flushBuffer();
			} catch (Throwable t) {
				LOG.error("Error while flushing buffer", t);
			}
		}

		private void flushBuffer() {
			LinkedListMultimap<StorageNode, SnEvent> groupedConsecutiveEventsInSameParent = groupConsecutiveEventsInSameParent();
			if (LOG.isDebugEnabled() && !groupedConsecutiveEventsInSameParent.isEmpty()) {
				LOG.debug("Grouped events: " + groupedConsecutiveEventsInSameParent);
			}
			List<StorageNotification> toFlush = arrangeToFlush(groupedConsecutiveEventsInSameParent);
			boolean willFlush = !toFlush.isEmpty();
			if (LOG.isDebugEnabled() && willFlush) {
				LOG.debug("Will flush: " + toFlush);
			}
			// Each batch waits for the previous one to finish, which keeps notifications in order
			while (!toFlush.isEmpty()) {
				isSendingToNextListener = true;
				try {
					StorageNotification storageNotification = toFlush.remove(0);
					try {
						// Blocks until the previous batch has released the permit; if interrupted,
						// this batch is dropped and the loop moves on.
						snNotifSemaphore.acquire();
						storageNoticationListenerWorker.execute(storageNotification);
					} catch (InterruptedException e) {
						LOG.warn("Interrupted while waiting for semaphore to send removals to listeners", e);
					}
				} finally {
					isSendingToNextListener = false;
				}
			}
			// notifyAll requires holding the buffer's monitor, otherwise it throws
			// IllegalMonitorStateException.
			synchronized (buffer) {
				// wake up senders waiting for space in the buffer
				buffer.notifyAll();
			}

			if (willFlush && LOG.isDebugEnabled()) {
				LOG.debug("Finished flushing: " + BoundedBufferStorageNotificationBus.this.getClass().getSimpleName());
			}
		}

		/**
		 * Walks the multimap entries in insertion order and closes the current batch whenever the
		 * group key or command changes; (P, update a), (P, update b), (c, delete c), (Q, update d)
		 * gives Update [a, b], Remove [c], Update [d].
		 */
		private List<StorageNotification> arrangeToFlush(LinkedListMultimap<StorageNode, SnEvent> groupedConsecutiveEventsInSameParent) {
			Collection<Map.Entry<StorageNode, SnEvent>> entries = groupedConsecutiveEventsInSameParent.entries();
			StorageNode currentGroup = null;
			UpdateCommand currentCmd = null;
			List<StorageNode> currentBatch = Lists.newLinkedList();
			List<StorageNotification> toFlush = Lists.newLinkedList();
			for (Map.Entry<StorageNode, SnEvent> entry : entries) {
				if (currentGroup != null && !currentGroup.equals(entry.getKey())) {
					addUpdateToFlush(currentCmd, currentBatch, toFlush);
				} else if (currentCmd != null && currentCmd != entry.getValue().event) {
					addUpdateToFlush(currentCmd, currentBatch, toFlush);
				}
				currentBatch.add(entry.getValue().sn);

				currentGroup = entry.getKey();
				currentCmd = entry.getValue().event;
			}
			// Closes the final batch; with no entries currentCmd is still null and nothing is
			// added.
			addUpdateToFlush(currentCmd, currentBatch, toFlush);
			return toFlush;
		}

		private void addUpdateToFlush(UpdateCommand currentCmd, List<StorageNode> currentBatch, List<StorageNotification> toFlush) {
			if (currentCmd == UpdateCommand.UPDATE) {
				// Copied because currentBatch is cleared and reused right after.
				toFlush.add(new StorageNotificationUpdate(getStorageNotificationListeners(), snNotifSemaphore, ImmutableList.copyOf(currentBatch), monitor));
			} else if (currentCmd == UpdateCommand.DELETE) {
				toFlush.add(new StorageNotificationRemoval(getStorageNotificationListeners(), snNotifSemaphore, ImmutableList.copyOf(currentBatch)));
			}
			currentBatch.clear();
		}

		private LinkedListMultimap<StorageNode, SnEvent> groupConsecutiveEventsInSameParent() {
			LinkedListMultimap<StorageNode, SnEvent> toFlush = LinkedListMultimap.create();
			// Scans a snapshot so the removals afterwards do not disturb the iteration; entries
			// younger than BUFFER_PERIOD stay for a later pass.
			ImmutableMap<StorageNode, UpdateTuple> copyMap = ImmutableMap.copyOf(buffer);
			Set<Map.Entry<StorageNode, UpdateTuple>> entrySet = copyMap.entrySet();
			Set<Map.Entry<StorageNode, UpdateTuple>> toRemoveFromBuffer = Sets.newLinkedHashSet();
			for (Map.Entry<StorageNode, UpdateTuple> entry : entrySet) {
				if (inBufferLongEnough(entry)) {
					toRemoveFromBuffer.add(entry);
					if (entry.getValue().command == UpdateCommand.UPDATE) {
						// Keying updates by parent lets siblings share a batch; deletes are keyed
						// by the node itself, and no two buffered deletes share a key, so each
						// Remove batch holds one node.
						toFlush.put(entry.getKey().getParent(), new SnEvent(entry.getKey(), entry.getValue().command));
					} else {
						toFlush.put(entry.getKey(), new SnEvent(entry.getKey(), entry.getValue().command));
					}
				}
			}
			removeFromBuffer(toRemoveFromBuffer);
			return toFlush;
		}

		private void removeFromBuffer(Set<Map.Entry<StorageNode, UpdateTuple>> toRemoveFromBuffer) {
			synchronized (buffer) {
				for (Map.Entry<StorageNode, UpdateTuple> toRemove : toRemoveFromBuffer) {
					buffer.remove(toRemove.getKey());
				}
			}
		}

		private boolean inBufferLongEnough(Map.Entry<StorageNode, UpdateTuple> entry) {
			// Strictly greater: an event written at 5000 ms is taken by a pass at 6001 ms or
			// later, not at 6000.
			if ((System.currentTimeMillis() - entry.getValue().lastModified) > BUFFER_PERIOD) {
				return true;
			}
			return false;

		}
	}

	private static class SnEvent {
		private final StorageNode sn;
		private final UpdateCommand event;

		SnEvent(StorageNode sn, UpdateCommand event) {
			this.sn = sn;
			this.event = event;
		}

		@Override
		public String toString() {
			return event + " " + sn;
		}
	}

	private ScheduledFuture<?> scheduleListenerNotifier() {
		if (listenerNotifier == null) {
			listenerNotifier = scheduledBufferFlusher.scheduleWithFixedDelay(new BufferFlusher(), 0, BUFFER_FLUSH_PERIOD, TimeUnit.SECONDS);
		}
		return listenerNotifier;
	}

	protected void startConsumersAndNotifier() {
		scheduleListenerNotifier();
	}

	@Override
	public void shutdown() {
		// Interrupts the flusher and the worker; events still in the buffer are not delivered.
		scheduledBufferFlusher.shutdownNow();
		storageNoticationListenerWorker.shutdownNow();
		super.shutdown();
	}

	@Override
	public boolean hasPendingWork() {
		// True while any event is buffered, including ones not yet old enough, or while the
		// flusher is handing a batch to the worker.
		if (buffer.isEmpty() && !isSendingToNextListener) {
			return false;
		}
		return true;
	}

	@Override
	public ProgressMonitor getProgressMonitor() {
		return monitor;
	}

	@Override
	public void lockUpdates(StorageNotificationPredicate... predicates) {
		// locking is not supported by this bus
	}

	@Override
	public void unlockUpdates(StorageNotificationPredicate... predicates) {
		// locking is not supported by this bus
	}
}
