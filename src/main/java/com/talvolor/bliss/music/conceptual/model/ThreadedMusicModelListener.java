/*
 * Runs album compliance updates for a set of wrapped listeners on a fixed-size daemon thread pool,
 * handing them off from the calling thread. A semaphore with POOL_SIZE permits caps the updates in
 * flight, so albumUpdated blocks its caller rather than overfilling the pool's bounded queue.
 * Callers blocked on a permit are kept in the queued set so cancelAssessments can interrupt them,
 * replace the pool and return permits for tasks that never ran. A scheduled monitor logs active
 * and waiting task counts every ten seconds at debug level. musicModelCleared shuts down both
 * executors before forwarding the clear.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.client.PlatformConfig;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.MarkPolicyCommand;
import com.talvolor.bliss.platform.NullPlatform;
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
    /**
     * Read once at class load from the platform config, default 5; a value that is not an integer
     * makes parseInt throw and class initialisation fail. The same number sets the pool's core and
     * maximum threads, its queue capacity and the semaphore's permits.
     */
    public static final int POOL_SIZE = Integer.parseInt(
            PlatformConfig.getProperty("conceptual-model-ThreadedMusicModelListener.pool-size").or("5")
    );
    /**
     * Volatile because cancelAssessments swaps in a new pool while albumUpdated and the monitor
     * thread read this field from other threads.
     */
    private volatile ExecutorService threadPool = createThreadPool();
    private final Set<MusicModelListener> wrapped;
    private static final Logger LOG = Logger.getLogger(ThreadedMusicModelListener.class);
    private final ScheduledExecutorService threadPoolMonitor = Executors.newSingleThreadScheduledExecutor(
            ThreadFactories.daemonWithNameFormat("policy thread pool monitor"));
    /**
     * One permit per submitted task that has not yet finished. It is taken before submit and given
     * back by the task's finally block, by a rejected submit, or in bulk by cancelAssessments for
     * drained tasks.
     */
    private final Semaphore semaphore = new Semaphore(POOL_SIZE);
    /**
     * Threads currently waiting in albumUpdated for a permit; a plain HashSet, so every access
     * synchronizes on the set itself.
     */
    private final Set<Thread> queued = Sets.newHashSet();

    /**
     * The monitor starts after a 10 second delay and then runs every 10 seconds; copying wrapped
     * into a HashSet collapses duplicate listeners and leaves the call order unspecified.
     */
    public ThreadedMusicModelListener(MusicModelListener... wrapped) {
        threadPoolMonitor.scheduleAtFixedRate(
                new Runnable() {
                    // Last logged counts, touched only by the monitor thread; both start at 0, so
                    // an idle pool is never logged.
                    private int oldActivePolicyThreads;
                    private int oldQueuedPolicyThreads;

                    public void run() {
                        // Skips reading pool statistics entirely unless debug logging is on.
                        if (!LOG.isDebugEnabled()) {
                            return;
                        }

                        // The cast holds because createThreadPool builds a ThreadPoolExecutor;
                        // reading threadPool on every tick means a pool replaced by
                        // cancelAssessments is reported from then on.
                        ThreadPoolExecutor scheduledThreadPoolExecutor = ((ThreadPoolExecutor) threadPool);
                        int newActivePolicyThreads = scheduledThreadPoolExecutor.getActiveCount();
                        int newQueuedPolicyThreads = scheduledThreadPoolExecutor.getQueue().size();

                        // Logs only on change: successive readings (2:0), (2:0), (3:1) produce two
                        // lines, not three.
                        if (newActivePolicyThreads != oldActivePolicyThreads || newQueuedPolicyThreads != oldQueuedPolicyThreads) {
                            LOG.debug(
                                    "Policy threads (active:waiting)  : (" +
                                            newActivePolicyThreads + ":" +
                                            newQueuedPolicyThreads + ")"
                            );
                            oldActivePolicyThreads = newActivePolicyThreads;
                            oldQueuedPolicyThreads = newQueuedPolicyThreads;
                        }
                    }
                }, 10, 10, TimeUnit.SECONDS
        );
        this.wrapped = Sets.newHashSet(wrapped);
    }

    /**
     * Core equals maximum, so the pool keeps exactly POOL_SIZE threads and the zero keep-alive
     * never applies; with the default of 5, five tasks run and five wait before a further submit
     * is rejected.
     */
    private ThreadPoolExecutor createThreadPool() {
        return new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE,
                0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(POOL_SIZE),
                ThreadFactories.daemonWithNameFormatSuffixWithDate("policy pool %s"));
    }

    public void albumUpdated(final ComplianceUpdate<Album> complianceUpdate) {
        try {
            // Registering before acquire lets cancelAssessments interrupt this thread while it is
            // blocked waiting for a permit.
            synchronized (queued) {
                queued.add(Thread.currentThread());
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Acquiring semaphore for " + complianceUpdate);
            }
            semaphore.acquire();
            // Removing the thread and submitting under the lock cancelAssessments holds means a
            // submit never lands on a pool that cancel is shutting down, and the thread is no
            // longer interruptible by cancel once it has a permit.
            synchronized (queued) {
                queued.remove(Thread.currentThread());
                try {
                    threadPool.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A worker already interrupted, for example by shutdownNow, skips
                                // the listeners; the finally block still returns the permit.
                                if (Thread.currentThread().isInterrupted()) {
                                    return;
                                }

                                // The catch sits outside the loop, so an exception from one
                                // listener stops the remaining listeners for this update.
                                for (MusicModelListener listener : wrapped) {
                                    listener.albumUpdated(complianceUpdate);
                                }
                            } catch (Throwable t) {
                                LOG.error("Caught exception when sending albumUpdated to listener", t);
                                /* eat it since we can't do other than this
                                 * (exception on its own thread) */
                            } finally {
                                // Releasing in finally keeps a failing listener from holding a
                                // permit for good.
                                semaphore.release();
                            }
                        }
                    });

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Submitted " + complianceUpdate);
                    }
                } catch (RejectedExecutionException e) {
                    // A rejected submit, such as after musicModelCleared has shut the pool down,
                    // returns the permit before rethrowing to the caller.
                    semaphore.release();
                    throw e;
                }
            }
        } catch (InterruptedException e) {
            // Reached only when acquire is interrupted, as cancelAssessments does: the update is
            // not sent, and the album is instead marked with an unknown compliance built from this
            // message and the exception, executed against NullPlatform.
            String msg = "Thread was interrupted while waiting to send update for " + complianceUpdate + ". Will not send.";
            LOG.warn(msg, e);
            complianceUpdate.execute(
                    new MarkPolicyCommand(
                            ComplianceFactory.unknown(
                                    ModelUtils.getAlbumByArtistString(complianceUpdate.getElement()),
                                    ImmutableComplianceError.valueOf(msg, e)
                            )
                    ),
                    NullPlatform.INSTANCE);
            // The thread never reached the removal above, so it is removed here.
            synchronized (queued) {
                queued.remove(Thread.currentThread());
            }
        }
    }

    public void musicModelCleared() {
        // Running tasks are interrupted and queued ones discarded; later albumUpdated calls are
        // rejected until cancelAssessments installs a new pool, while the monitor is not
        // restarted.
        threadPool.shutdownNow();
        threadPoolMonitor.shutdownNow();
        for (MusicModelListener listener : wrapped) {
            listener.musicModelCleared();
        }
    }

    /**
     * Notification locking has no effect here; updates are dispatched regardless.
     */
    public void lockNotifications(Album lockedAlbum) {
    }

    public void unlockNotifications(Album unlockedAlbum) {
    }

    public void unlockAll() {
    }

    public void cancelAssessments() {
        if (LOG.isInfoEnabled()) {
            // The new Throwable only records the caller's stack trace in the log.
            LOG.info("Cancelling assessments", new Throwable());
        }

        List<Runnable> outstandingTasks;
        /* allow policy threads to check for interrupted state */
        synchronized (queued) {
            for (Thread waitingThread : queued) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Will interrupt: " + waitingThread);
                }
                // A thread blocked in acquire then throws InterruptedException and takes the
                // unknown-compliance path in albumUpdated.
                waitingThread.interrupt();
            }
            queued.clear();
            // shutdownNow interrupts running tasks, which still release their permits, and returns
            // tasks that never started, whose finally blocks will never run.
            outstandingTasks = threadPool.shutdownNow();
            if (LOG.isDebugEnabled()) {
                LOG.debug("When terminated threadpool, " + outstandingTasks + " were remaining");
            }

            // A fresh pool, installed under the lock, so later albumUpdated calls have somewhere
            // to submit.
            threadPool = createThreadPool();
        }
        // After this log, one permit is returned for each drained task: three tasks left in the
        // queue means three permits come back.
        if (LOG.isDebugEnabled()) {
            LOG.debug("After terminated threadpool, semaphore has " + semaphore.availablePermits() + " remaining");
        }
        /* just in case we shutdown a thread before it started
         * and so reset the semaphore. Either way this removes
         * additional pauses in submitting. */
        semaphore.release(outstandingTasks.size());
        // The wrapped listeners are cancelled only after this listener's own pool has been reset.
        for (MusicModelListener listener : wrapped) {
            listener.cancelAssessments();
        }
    }

}
