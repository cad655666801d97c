/*
 * Delays and coalesces album update notifications before they reach the wrapped listener.
 * albumUpdated cancels any pending task for the same album, takes a semaphore permit and schedules
 * a new task three seconds out on a single-thread scheduler. That task forwards the update and
 * gives the permit back. musicModelCleared and cancelAssessments empty the album-to-future map,
 * shut the scheduler down, return the permits of tasks that never ran and install a fresh
 * scheduler.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.util.ThreadFactories;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Buffers album update notifications: each update is passed on after a short delay, a newer update for the same album
 * replaces a pending one, and the number of pending updates is bounded.
 */
public class BufferedMusicModelListener extends WrapperMusicModelListener {
	private static final Logger LOG = Logger.getLogger(BufferedMusicModelListener.class);
	/**
	 * Caps pending tasks: with 200 scheduled and not yet run, the next albumUpdated call blocks
	 * until one runs or is cancelled.
	 */
	private static final int MAX_BUFFER_SIZE = 200;

	/**
	 * Latest scheduled future per album; MapMaker yields a ConcurrentMap, which the cast in
	 * removeIfMapped relies on.
	 */
	private Map<Album, Future<?>> albumToRunnable = new MapMaker().concurrencyLevel(6).makeMap();
	private final Semaphore semaphore = new Semaphore(MAX_BUFFER_SIZE);
	/**
	 * Threads blocked in albumUpdated waiting for a permit; guarded by its own monitor since a
	 * HashSet is not thread-safe.
	 */
	private final Set<Thread> queued = Sets.newHashSet();

	/**
	 * Volatile because it is swapped for a new pool after shutdownNow, and a shut-down executor
	 * rejects new tasks.
	 */
	private volatile ScheduledExecutorService scheduler = createThreadPool();

	private ScheduledExecutorService createThreadPool() {
		return Executors.newSingleThreadScheduledExecutor(ThreadFactories.daemonWithNameFormat("bufferedMusicModelListener"));
	}

	@SuppressWarnings("unchecked")
	private boolean removeIfMapped(Album album, Future<?> task) {
		// Removes the entry only if it still maps to this exact future, so an older task cannot
		// drop a newer task's entry.
		return ((ConcurrentMap<Album, Future<?>>) albumToRunnable).remove(album, task);
	}

	private void releaseUnstarted(List<Runnable> outstandingTasks) {
		int unstarted = 0;
		for (Runnable task : outstandingTasks) {
			// Counts one permit per returned task except cancelled ones, whose permit albumUpdated
			// has already given back.
			if (!(task instanceof Future) || !((Future<?>) task).isCancelled()) {
				unstarted++;
			}
		}
		semaphore.release(unstarted);
	}

	public BufferedMusicModelListener(MusicModelListener wrapped) {
		super(wrapped);
	}

	private class UpdateRunnable implements Runnable {
		private final ComplianceUpdate<Album> update;
		private Future<?> future;

		public UpdateRunnable(ComplianceUpdate<Album> compliancy) {
			this.update = compliancy;
		}

		@Override
		public void run() {
			try {
				BufferedMusicModelListener.super.albumUpdated(update);
			} finally {
				// albumUpdated assigns future while holding this same lock, so taking it here
				// means future is set before it is read.
				synchronized (this) {
					// Releases when this task still owns its map entry or was not cancelled; a
					// task cancelled and removed by a newer update had its permit released in
					// albumUpdated instead.
					if (removeIfMapped(update.getElement(), future) || !future.isCancelled()) {
						semaphore.release();
					}
				}
			}
		}
	}

	@Override
	public void albumUpdated(ComplianceUpdate<Album> complianceUpdate) {
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("albumUpdated: " + ModelUtils.getAlbumByArtistString(complianceUpdate.getElement()));
			}

			Future<?> anyCurrentTask = albumToRunnable.get(complianceUpdate.getElement());
			if (anyCurrentTask != null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Found an existing runnable for "
					        + ModelUtils.getAlbumByArtistString(complianceUpdate.getElement()));
				}
				// The permit is released here only when the cancel succeeds and this exact entry
				// is removed, so the task's own finally block does not release it again.
				if (anyCurrentTask.cancel(true) && removeIfMapped(complianceUpdate.getElement(), anyCurrentTask)) {
					semaphore.release();
				}
			}

			// record the waiting thread so cancelAssessments can interrupt it
			synchronized (queued) {
				queued.add(Thread.currentThread());
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("Acquiring semaphore for " + complianceUpdate);
			}
			// Blocks while 200 tasks are pending; an interrupt from cancelAssessments ends the
			// wait and this update is dropped.
			semaphore.acquire();
			synchronized (queued) {
				queued.remove(Thread.currentThread());
			}

			UpdateRunnable runnable = new UpdateRunnable(complianceUpdate);
			synchronized (runnable) {
				runnable.future = scheduler.schedule(runnable, 3, TimeUnit.SECONDS);
				albumToRunnable.put(complianceUpdate.getElement(), runnable.future);
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("Scheduled runnable for " + ModelUtils.getAlbumByArtistString(complianceUpdate.getElement()));
			}
		} catch (InterruptedException e) {
			LOG.warn("Interrupted while waiting for buffer to come down in size", e);
		} finally {
			// Repeated because acquire may throw before the earlier removal runs.
			synchronized (queued) {
				queued.remove(Thread.currentThread());
			}
		}
	}

	@Override
	public void musicModelCleared() {
		if (LOG.isInfoEnabled()) {
			LOG.info("musicModelCleared()", new Throwable());
		}
		// With the map cleared first, tasks still running fail removeIfMapped, and since
		// shutdownNow interrupts them without cancelling their futures, they still release their
		// own permits.
		albumToRunnable.clear();
		releaseUnstarted(scheduler.shutdownNow());
		scheduler = createThreadPool();
		super.musicModelCleared();
	}

	@Override
	public void cancelAssessments() {
		if (LOG.isInfoEnabled()) {
			LOG.info("Cancelling assessments", new Throwable());
		}
		// interrupt any threads waiting on the semaphore
		synchronized (queued) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Will interrupt: " + queued);
			}
			for (Thread waitingThread : queued) {
				waitingThread.interrupt();
			}
			queued.clear();
		}
		albumToRunnable.clear();
		List<Runnable> outstandingTasks = scheduler.shutdownNow();
		if (LOG.isDebugEnabled()) {
			LOG.debug("When terminated threadpool, " + outstandingTasks + " were remaining");
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("After terminated threadpool, semaphore has " + semaphore.availablePermits() + " remaining");
		}
		releaseUnstarted(outstandingTasks);
		scheduler = createThreadPool();

		super.cancelAssessments();
	}

	// Locking notifications is not supported here
	@Override
	public void lockNotifications(Album lockedAlbum) {
	}

	@Override
	public void unlockNotifications(Album unlockedAlbum) {
	}

	@Override
	public void unlockAll() {
	}
}
