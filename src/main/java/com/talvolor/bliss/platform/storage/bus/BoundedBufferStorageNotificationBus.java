/*
 * Holds storage node events in a map keyed by node, so a newer event for a node replaces the older
 * one. Once an event has waited over a second, the bus delivers it to the listeners. One scheduled
 * thread runs a flusher every second. The flusher takes out ripe entries, groups updates by parent
 * and deletions by node, cuts them into batches of neighbouring events with the same group and
 * command, and hands each batch to a single worker thread. A one-permit semaphore keeps one batch
 * in flight at a time. Subclasses fill the map and add buffering work to the shared progress
 * monitor, which the flusher balances as entries leave.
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
 * Implementation that buffers storage node events. When events have remained in the buffer
 * for a time period they are grouped and sent out to the storage notification listeners to prevent overloading them.
 */
public abstract class BoundedBufferStorageNotificationBus extends StorageNotificationBusNotifiableWithListeners {
    /**
     * One permit. The flusher takes it before handing a notification to the worker, and the
     * notification releases it when done, so the flusher waits for each batch to finish before
     * queuing the next.
     */
    private final Semaphore snNotifSemaphore = new Semaphore(1);
    /**
     * Single thread, so listener calls run one after another in flush order.
     */
    private final ExecutorService storageNoticationListenerWorker;


    /**
     * Milliseconds an entry must have waited before it is flushed.
     */
    public static final int BUFFER_PERIOD = 1 * 1000;

    /**
     * Seconds between the end of one flush and the start of the next.
     */
    protected static final int BUFFER_FLUSH_PERIOD = 1;

    private static final Logger LOG = Logger.getLogger(BoundedBufferStorageNotificationBus.class);

    /**
     * Buffered storage node events, keyed by storage node.
     */
    protected final Map<StorageNode, UpdateTuple> buffer;


    /**
     * lastModified is the time in milliseconds at which the event was buffered. There is no equals
     * override, so removeFromBuffer matches tuples by identity.
     */
    protected static class UpdateTuple {
        private final UpdateCommand command;
        private final long lastModified;

        public UpdateTuple(final UpdateCommand cmd, final long lastModified) {
            this.command = cmd;
            this.lastModified = lastModified;
        }
    }

    protected enum UpdateCommand {
        UPDATE,
        DELETE
    }


    /**
     * One event as it leaves the buffer: the node and whether it was updated or deleted.
     */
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

    private final ScheduledExecutorService scheduledBufferFlusher;

    public BoundedBufferStorageNotificationBus(final Map<StorageNode, UpdateTuple> buffer) {
        // One thread runs both the size logger and the flusher, so the two never overlap.
        this.scheduledBufferFlusher = Executors.newSingleThreadScheduledExecutor(ThreadFactories.daemonWithNameFormat(this.getClass().getSimpleName() + "-buffer flush %s"));
        this.storageNoticationListenerWorker = Executors.newSingleThreadExecutor(ThreadFactories.daemonWithNameFormat(this.getClass().getSimpleName() + "-notification worker"));
        this.buffer = buffer;
        // Field initializers, including monitor, have already run at this point, so the scheduled
        // tasks see it set.
        scheduleBufferMonitor();
        startConsumersAndNotifier();
    }

    /**
     * Counts one unit per buffered node, added by subclasses and marked done in removeFromBuffer,
     * plus batch sizes while listeners run.
     */
    private final WriteableProgressMonitor monitor = new MutableInMemoryProgressMonitor();

    protected void notifyProgressMonitorWillWork(final int work, final String description) {
        monitor.willWork(work, description);
    }

    protected void notifyProgressMonitorWorked(final int work, final String description) {
        monitor.worked(work, description);
    }

    private static String bufferingPmMessage(StorageNode storageNode) {
        return "Buffering " + storageNode;
    }

    protected void notifyBufferingProgressMonitorWillWork(final StorageNode storageNode) {
        notifyProgressMonitorWillWork(1, bufferingPmMessage(storageNode));
    }

    protected void notifyBufferingProgressMonitorWorked(final StorageNode storageNode) {
        notifyProgressMonitorWorked(1, bufferingPmMessage(storageNode));
    }

    private ScheduledFuture<?> bufferMonitor;

    /**
     * Logs the buffer size every 5 seconds after a 1 second start, and only when the size has
     * changed since the last check. Because the count starts at 0, a buffer that is always empty
     * never logs. The null check schedules the task only once.
     */
    private ScheduledFuture<?> scheduleBufferMonitor() {
        if (bufferMonitor == null) {
            bufferMonitor = this.scheduledBufferFlusher.scheduleWithFixedDelay(new Runnable() {
                private int lastLatest = 0;

                @Override
                public void run() {
                    int latest = buffer.size();
                    if (latest != lastLatest) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Buffered storage node events size: " + latest + " inside " +
                                    BoundedBufferStorageNotificationBus.this.getClass().getSimpleName());
                        }
                        lastLatest = latest;
                    }
                }
            }, 1, 5, TimeUnit.SECONDS);
        }
        return bufferMonitor;
    }

    
    private static abstract class StorageNotification implements Runnable {
        private final Semaphore completeSemaphore;
        private final List<StorageNotificationListener> listeners;

        public StorageNotification(List<StorageNotificationListener> listeners, Semaphore semaphore) {
            this.listeners = listeners;
            this.completeSemaphore = semaphore;
        }

        @Override
        public void run() {
            // A Throwable from any listener ends the loop for this notification, but finally still
            // releases the semaphore. Without that release, the flusher would block forever on its
            // next acquire.
            try {
                for (final StorageNotificationListener listener : this.listeners) {
                    sendUpdates(listener);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Sent updates: " + this);
                    }
                }
            } catch (Throwable t) {
                LOG.error("Exception thrown when notifying storage node listeners of changes: " + this, t);
            } finally {
                completeSemaphore.release();
            }
        }

        protected abstract void sendUpdates(final StorageNotificationListener listener);
    }

    private static class StorageNotificationUpdate extends StorageNotification implements Runnable {

        private final Collection<StorageNode> snBatch;
        private final WriteableProgressMonitor monitor;

        public StorageNotificationUpdate(List<StorageNotificationListener> listeners, Semaphore semaphore,
                                         Collection<StorageNode> snBatches, WriteableProgressMonitor monitor) {
            super(listeners, semaphore);
            this.snBatch = snBatches;
            this.monitor = monitor;
        }

        @Override
        protected void sendUpdates(final StorageNotificationListener listener) {
            String workDescription = "Indexing";
            // Adds the batch size once per listener, so with two listeners a batch counts twice.
            monitor.willWork(snBatch.size(), workDescription);
            boolean recordedWorkedActivity = false;
            try {
                // Waits 100 ms before each listener call.
                Thread.sleep(100L);
                listener.nodeUpdated(snBatch.toArray(new StorageNode[snBatch.size()]));
                monitor.worked(snBatch.size(), workDescription);
                recordedWorkedActivity = true;
            } catch (InterruptedException e) {
                LOG.warn("Interrupted while sleeping between SN batch notification");
            } finally {
                // Balances the willWork above even when interrupted, so the outstanding work does
                // not stay raised.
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
        protected void sendUpdates(final StorageNotificationListener listener) {
            // Calls the listener once per node, in batch order.
            for (StorageNode delete : toDelete) {
                listener.nodeRemoved(delete);
            }
        }

        @Override
        public String toString() {
            return "Remove " + toDelete;
        }
    }

    /**
     * Set while a flush takes entries from the buffer and hands notifications to the worker, so
     * hasPendingWork stays true after entries have left the buffer.
     */
    private volatile boolean isSendingToNextListener;

    /**
     * Flushes the buffer to the notification listeners.
     */
    private class BufferFlusher implements Runnable {
        @Override
        public void run() {
            try {
                isSendingToNextListener = true;
                flushBuffer();
            } catch(Throwable t) {
                LOG.error("Error while flushing buffer", t);
            } finally {
                isSendingToNextListener = false;
            }
        }

        private void flushBuffer() {
            final LinkedListMultimap<StorageNode, SnEvent> groupedConsecutiveEventsInSameParent = groupConsecutiveEventsInSameParent();

            if (LOG.isDebugEnabled() && !groupedConsecutiveEventsInSameParent.isEmpty()) {
                LOG.debug("Grouped events: " + groupedConsecutiveEventsInSameParent);
            }

            final List<StorageNotification> toFlush = arrangeToFlush(groupedConsecutiveEventsInSameParent);
            final boolean willFlush = !toFlush.isEmpty();
            if (LOG.isDebugEnabled() && willFlush) {
                LOG.debug("Will flush: " + toFlush);
            }

            while (!toFlush.isEmpty()) {
                // Notifications go out in the order arrangeToFlush built them.
                StorageNotification storageNotification = toFlush.remove(0);
                try {
                    //Pass on the semaphore - we need to wait until the last update has been sent before we send this update.
                    snNotifSemaphore.acquire();
                    //And trigger the worker
                    storageNoticationListenerWorker.execute(storageNotification);
                } catch (InterruptedException e) {
                    //Can either break out of the loop or continue to try flush everything - we chose the latter.
                    LOG.warn("Interrupted while waiting for semaphore to send removals to listeners", e);
                }
            }

            //Notify any threads that might be waiting.
            synchronized (buffer) {
                // Runs after every batch of this pass has been queued, although the entries left
                // the buffer earlier, in groupConsecutiveEventsInSameParent.
                buffer.notifyAll();
            }

            if (willFlush && LOG.isDebugEnabled()) {
                LOG.debug("Finished flushing: " + BoundedBufferStorageNotificationBus.this.getClass().getSimpleName());
            }
        }

        /**
         * Turns the grouped events into notifications, batching consecutive events that share
         * a group and a command.
         */
        private List<StorageNotification> arrangeToFlush(LinkedListMultimap<StorageNode, SnEvent> groupedConsecutiveEventsInSameParent) {
            // Entries arrive in the multimap's overall insertion order, not key by key, so
            // batching only merges neighbours. For example, updates of a/x, a/y, b/z, a/w give
            // batches [x, y], [z], [w]. A delete of d between a/x and a/y gives [x], [d], [y].
            Collection<Map.Entry<StorageNode, SnEvent>> entries = groupedConsecutiveEventsInSameParent.entries();
            StorageNode currentGroup = null;
            UpdateCommand currentCmd = null;
            List<StorageNode> currentBatch = Lists.newLinkedList();
            final List<StorageNotification> toFlush = Lists.newLinkedList();

            for (Map.Entry<StorageNode, SnEvent> entry : entries) {
                //If the group has changed, send the last batch.
                if (currentGroup != null && !currentGroup.equals(entry.getKey())) {
                    addUpdateToFlush(currentCmd, currentBatch, toFlush);
                }
                //If the command has changed, send the last batch first.
                else if (currentCmd != null && currentCmd != entry.getValue().event) {
                    addUpdateToFlush(currentCmd, currentBatch, toFlush);
                }

                currentBatch.add(entry.getValue().sn);
                //Expect groupBy to bring through consecutive chunks!
                currentGroup = entry.getKey();
                currentCmd = entry.getValue().event;
            }
            //Add the last one in.
            addUpdateToFlush(currentCmd, currentBatch, toFlush);
            return toFlush;
        }

        private void addUpdateToFlush(UpdateCommand currentCmd, List<StorageNode> currentBatch, List<StorageNotification> toFlush) {
            // A null command adds nothing but still clears the batch. The batch is copied before
            // the clear, so each notification keeps its own nodes.
            if (currentCmd == UpdateCommand.UPDATE) {
                toFlush.add(new StorageNotificationUpdate(getStorageNotificationListeners(), snNotifSemaphore, ImmutableList.copyOf(currentBatch), monitor));
            } else if (currentCmd == UpdateCommand.DELETE) {
                toFlush.add(new StorageNotificationRemoval(getStorageNotificationListeners(), snNotifSemaphore, ImmutableList.copyOf(currentBatch)));
            }
            currentBatch.clear();
        }

        private LinkedListMultimap<StorageNode, SnEvent> groupConsecutiveEventsInSameParent() {
            final LinkedListMultimap<StorageNode, SnEvent> toFlush = LinkedListMultimap.create();
            // Snapshot, so the scan runs over a fixed set while producers keep putting into the
            // live buffer. ImmutableMap.copyOf rejects null keys or values.
            final ImmutableMap<StorageNode, UpdateTuple> copyMap = ImmutableMap.copyOf(buffer);
            final Set<Map.Entry<StorageNode, UpdateTuple>> entrySet = copyMap.entrySet();
            Set<Map.Entry<StorageNode, UpdateTuple>> toRemoveFromBuffer = Sets.newLinkedHashSet();
            for (Map.Entry<StorageNode, UpdateTuple> entry : entrySet) {
                //Only flush out items that have been buffered for a suitable time period
                if (inBufferLongEnough(entry)) {
                    toRemoveFromBuffer.add(entry);
                    //If we're updating, then send by parent otherwise, send each individually.
                    if (entry.getValue().command == UpdateCommand.UPDATE) {
                        // Keying updates by parent lets siblings share a batch. A deletion is
                        // keyed by its own node, which differs from its neighbours' keys or
                        // commands, so each deletion becomes its own removal notification.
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
                    // Removes the entry only if it still holds the same tuple. If a newer event
                    // for the node replaced it after the snapshot, the newer one stays for a later
                    // flush while the older one is still sent now. Buffering work is marked done
                    // only for removals that happened.
                    if (buffer.remove(toRemove.getKey(), toRemove.getValue())) {
                        notifyBufferingProgressMonitorWorked(toRemove.getKey());
                    }
                }
            }

        }

        private boolean inBufferLongEnough(Map.Entry<StorageNode, UpdateTuple> entry) {
            // Example: an entry buffered at t=0 is not ripe at a flush at t=1000 but is at t=1001.
            // With one-second gaps between flushes, it is usually delivered one to two seconds
            // after buffering.
            return (System.currentTimeMillis() - entry.getValue().lastModified) > BUFFER_PERIOD;
        }
    }

    private ScheduledFuture<?> listenerNotifier;

    private ScheduledFuture<?> scheduleListenerNotifier() {
        if (listenerNotifier == null) {
            // Starts at once, then runs one second after each run finishes; a run blocked on the
            // semaphore pushes the next one back.
            listenerNotifier = this.scheduledBufferFlusher.scheduleWithFixedDelay(new BufferFlusher(), 0, BUFFER_FLUSH_PERIOD, TimeUnit.SECONDS);
        }
        return listenerNotifier;
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own constructor body.
     */
    protected void startConsumersAndNotifier() {
        scheduleListenerNotifier();
    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts the running tasks and stops further scheduled runs on both
        // executors.
        this.scheduledBufferFlusher.shutdownNow();
        this.storageNoticationListenerWorker.shutdownNow();
        super.shutdown();
    }

    @Override
    public boolean hasPendingWork() {
        // True while entries wait in the buffer or a flush pass is still handing notifications
        // out.
        return !buffer.isEmpty() || isSendingToNextListener;
    }

    @Override
    public ProgressMonitor getProgressMonitor() {
        return this.monitor;
    }

    @Override
    public void lockUpdates(StorageNotificationPredicate... predicates) {
        //Updates are not locked by this bus.
    }

    @Override
    public void unlockUpdates(StorageNotificationPredicate... predicates) {
        //Updates are not locked by this bus.
    }

}
