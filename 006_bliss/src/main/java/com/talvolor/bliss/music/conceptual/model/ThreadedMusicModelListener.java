/*
 * Forwards albumUpdated to a set of wrapped listeners on a fixed pool of five daemon threads. A
 * semaphore with five permits bounds the outstanding work. A caller blocks until it gets a permit,
 * and the pool thread releases it after notifying every wrapped listener. Waiting callers are
 * tracked in queued, so cancelAssessments can interrupt them, discard unstarted tasks, replace the
 * pool and return those tasks' permits. A caller interrupted while waiting marks the update with
 * an unknown compliance instead of sending it.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.MarkPolicyCommand;
import com.talvolor.util.ThreadFactories;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ThreadedMusicModelListener implements MusicModelListener {

    public static final int POOL_SIZE = 5;

    /**
     * Volatile because cancelAssessments replaces the pool while the monitor thread reads it.
     */
    private volatile ExecutorService threadPool = createThreadPool();

    private final Set<MusicModelListener> wrapped;

    private static final Logger LOG = Logger.getLogger(ThreadedMusicModelListener.class);

    private final ScheduledExecutorService threadPoolMonitor = Executors.newSingleThreadScheduledExecutor(ThreadFactories.daemonWithNameFormat("policy thread pool monitor"));

    /**
     * Matches the pool size and the queue capacity. At most five tasks are outstanding, so the
     * bounded queue is not overfilled by normal submissions.
     */
    private final Semaphore semaphore = new Semaphore(POOL_SIZE);

    /**
     * Threads blocked in semaphore.acquire. Every access holds the lock on this set.
     */
    private final Set<Thread> queued = Sets.newHashSet();

    public ThreadedMusicModelListener(final MusicModelListener... wrapped) {
        // Every ten seconds, and only when debug is on, logs active and queued counts, and only
        // when they changed since the last log.
        threadPoolMonitor.scheduleAtFixedRate(new Runnable() {
            private int oldActivePolicyThreads;
            private int oldQueuedPolicyThreads;

            @Override
            public void run() {
                if (!LOG.isDebugEnabled()) {
                    return;
                }
                // The cast holds because createThreadPool always builds a ThreadPoolExecutor.
                final ThreadPoolExecutor scheduledThreadPoolExecutor = (ThreadPoolExecutor) threadPool;

                final int newActivePolicyThreads = scheduledThreadPoolExecutor.getActiveCount();
                final int newQueuedPolicyThreads = scheduledThreadPoolExecutor.getQueue().size();
                if (newActivePolicyThreads != oldActivePolicyThreads || newQueuedPolicyThreads != oldQueuedPolicyThreads) {
                    LOG.debug("Policy threads (active:waiting)  : (" + newActivePolicyThreads + ":" + newQueuedPolicyThreads + ")");

                    oldActivePolicyThreads = newActivePolicyThreads;
                    oldQueuedPolicyThreads = newQueuedPolicyThreads;
                }

            }
        }, 10, 10, TimeUnit.SECONDS);
        this.wrapped = Sets.newHashSet(wrapped);
    }

    private ThreadPoolExecutor createThreadPool() {
        // Core and maximum are both five with no keep-alive, and a queue of five.
        return new ThreadPoolExecutor(POOL_SIZE,// base
                POOL_SIZE,// max
                0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(POOL_SIZE),// queue size base
                ThreadFactories.daemonWithNameFormatSuffixWithDate("policy pool %s"));
    }

    @Override
    public void albumUpdated(final ComplianceUpdate<Album> complianceUpdate) {
        try {
            synchronized (queued) {
                queued.add(Thread.currentThread());
            }

            if (LOG.isDebugEnabled())
                LOG.debug("Acquiring semaphore for " + complianceUpdate);
            // Throws InterruptedException when cancelAssessments interrupts this waiter.
            semaphore.acquire();

            // Released by executing thread later on
            synchronized (queued) {
                // Submitting while still holding the lock on queued keeps cancelAssessments from
                // shutting down or swapping the pool between this removal and the submit.
                queued.remove(Thread.currentThread());

            try {
                threadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A task interrupted by shutdownNow just as it starts skips the
                            // listeners, but finally still returns its permit.
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            for (final MusicModelListener listener : wrapped) {
                                listener.albumUpdated(complianceUpdate);
                            }

                        } catch (Throwable t) {
                            LOG.error("Caught exception when sending albumUpdated to listener", t);
                        } finally {
                            // Each task that runs returns exactly the one permit its caller
                            // acquired, whatever the outcome.
                            semaphore.release();
                        }
                    }
                });
                if (LOG.isDebugEnabled())
                    LOG.debug("Submitted " + complianceUpdate);
            } catch (RejectedExecutionException e) {
                // No task will run to release this permit, so it is returned here.
                semaphore.release();
                throw e;
            }
            }
        } catch (InterruptedException e) {
            final String msg = "Thread was interrupted while waiting to send update for " + complianceUpdate + ". Will not send.";

            LOG.warn(msg, e);

            // Records an unknown compliance with the error, so the update is marked rather than
            // silently dropped.
            complianceUpdate.execute(new MarkPolicyCommand(ComplianceFactory.unknown(ModelUtils.getAlbumByArtistString(complianceUpdate.getElement()), ImmutableComplianceError
                    .valueOf(msg, e))));

            synchronized (queued) {
                // The thread was interrupted before it left the set above.
                queued.remove(Thread.currentThread());
            }
        }
    }

    @Override
    public void musicModelCleared() {
        // Stops both executors and then forwards the clear to every wrapped listener.
        threadPool.shutdownNow();
        threadPoolMonitor.shutdownNow();
        for (final MusicModelListener listener : wrapped) {
            listener.musicModelCleared();
        }
    }

    @Override
    public void cancelAssessments() {
        if (LOG.isInfoEnabled())
            LOG.info("Cancelling assessments", new Throwable());

        synchronized (queued) {
            for (final Thread waitingThread : queued) {
                if (LOG.isInfoEnabled())
                    LOG.info("Will interrupt: " + waitingThread);
                // Makes the waiter's acquire throw and sends it down the interrupted path in
                // albumUpdated.
                waitingThread.interrupt();
            }
            queued.clear();

        // Running tasks are interrupted and release their own permits in finally. Tasks that never
        // started are returned here and would otherwise hold their permits. Example: with two
        // running and three queued, three are returned and released below, and the two running
        // tasks return the other two.
        final List<Runnable> outstandingTasks = threadPool.shutdownNow();

        if (LOG.isDebugEnabled())
            LOG.debug("When terminated threadpool, " + outstandingTasks + " were remaining");

        // Replaced while holding the lock on queued, so the next submit goes to the new pool.
        threadPool = createThreadPool();
        }

        if (LOG.isDebugEnabled())
            LOG.debug("After terminated threadpool, semaphore has " + semaphore.availablePermits() + " remaining");

        semaphore.release(outstandingTasks.size());

        for (final MusicModelListener listener : wrapped) {
            listener.cancelAssessments();
        }
    }

    @Override
    public void lockNotifications(final Album lockedAlbum) {
    }

    @Override
    public void unlockNotifications(final Album unlockedAlbum) {
    }

    @Override
    public void unlockAll() {
    }
}
