/*
 * Sits between the model and a wrapped listener, delaying each album update by three seconds on
 * one background thread so that a burst of updates for the same album collapses into the latest
 * one. albumUpdated cancels any pending task for that album, takes a permit from a 200-permit
 * semaphore, schedules an UpdateRunnable and records its future in a map keyed by album. The
 * runnable forwards the update and gives the permit back. Callers block once 200 permits are out,
 * and cancelAssessments can interrupt them through the queued set. musicModelCleared and
 * cancelAssessments both drain the executor, return the permits of unstarted tasks and replace the
 * executor with a fresh one.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.util.ThreadFactories;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class BufferedMusicModelListener extends WrapperMusicModelListener {
	private static final Logger LOG = Logger
			.getLogger(BufferedMusicModelListener.class);
	/**
	 * Caps how many updates are held at once: each pending or running task holds one permit, so
	 * the 201st caller of albumUpdated blocks until a permit is returned.
	 */
	private static final int MAX_BUFFER_SIZE = 200; 
	/**
	 * Holds the latest scheduled future per album. An entry is replaced when a newer update
	 * arrives, and a task removes it only while the entry still maps to that task's own future.
	 */
	private Map<Album, Future<?>> albumToRunnable = new MapMaker().concurrencyLevel(ThreadedMusicModelListener.POOL_SIZE+1).makeMap();
	
	private final Semaphore semaphore = new Semaphore(MAX_BUFFER_SIZE);
	/**
	 * Holds the threads currently inside albumUpdated's acquire step, guarded by its own monitor
	 * so cancelAssessments can interrupt them.
	 */
	private final Set<Thread> queued = Sets.newHashSet();
	
	/**
	 * Volatile because musicModelCleared and cancelAssessments swap in a new executor while other
	 * threads may be scheduling on it.
	 */
	private volatile ScheduledExecutorService scheduler = createThreadPool();
	
	private ScheduledExecutorService createThreadPool() {
		return Executors.newSingleThreadScheduledExecutor(ThreadFactories.daemonWithNameFormat("bufferedMusicModelListener"));
	}
	
	public BufferedMusicModelListener(MusicModelListener wrapped) {
		super(wrapped);
	}

	/**
	 * Lock and unlock requests are not forwarded to the wrapped listener.
	 */
	@Override public void lockNotifications(Album lockedAlbum) {
	}
	@Override public void unlockNotifications(Album unlockedAlbum) {
	}
	
	private class UpdateRunnable implements Runnable {
		private final ComplianceUpdate<Album> update;
		private volatile Future<?> future;

		public UpdateRunnable(ComplianceUpdate<Album> compliancy) {
			this.update = compliancy;
		}
		
		@Override
		public void run() {
			try {
				BufferedMusicModelListener.super.albumUpdated(update);
			} finally {
				// The permit is released, unless a replacing update already cancelled this task and
				// released it, before this task's own map entry is removed, even when the wrapped
				// listener throws.
				if (future == null || future.cancel(false)) semaphore.release();
				// The two-argument remove leaves the entry alone if a newer task has already
				// replaced this future.
				albumToRunnable.remove(update.getElement(), future);
			}
		}
	}
	
	@Override public void albumUpdated(ComplianceUpdate<Album> complianceUpdate) {
		try {
			if (LOG.isDebugEnabled()) LOG.debug("albumUpdated: "+ModelUtils.getAlbumByArtistString(complianceUpdate.getElement()));
			// Example: updates for one album arrive at 0s and 1s. The second cancels the first,
			// which returns its permit, and only the update scheduled for 4s reaches the wrapped
			// listener.
			final Future<?> anyCurrentTask = albumToRunnable.get(complianceUpdate.getElement());
			if (null != anyCurrentTask) {
				if (LOG.isDebugEnabled()) LOG.debug("Found an existing runnable for "+ModelUtils.getAlbumByArtistString(complianceUpdate.getElement()));
				// cancel(true) can also interrupt a delivery that is already running, and the
				// permit is returned only when the cancel succeeds.
				if (anyCurrentTask.cancel(true)) semaphore.release();
			}
			try {
				synchronized (queued) { queued.add(Thread.currentThread()); } 
				if (LOG.isDebugEnabled()) LOG.debug("Acquiring semaphore for "+complianceUpdate);
				semaphore.acquire();
			} finally {
				synchronized (queued) { queued.remove(Thread.currentThread()); } 
			}
			UpdateRunnable runnable = new UpdateRunnable(complianceUpdate);
			runnable.future = scheduler.schedule(runnable, 3, TimeUnit.SECONDS);
			albumToRunnable.put(complianceUpdate.getElement(), runnable.future);
				 	 
			if (LOG.isDebugEnabled()) LOG.debug("Scheduled runnable for "+ModelUtils.getAlbumByArtistString(complianceUpdate.getElement()));
		} catch (InterruptedException e) {
			// An interrupt while waiting drops this update without scheduling it.
			LOG.warn("Interrupted while waiting for buffer to come down in size", e);
		}
	}
	
	@Override public void musicModelCleared() {
		if (LOG.isInfoEnabled()) LOG.info("musicModelCleared()");
		// shutdownNow hands back only tasks that never started, and cancelling each one returns
		// its permit. A new executor is needed because a shut-down one rejects new work.
		releasePermitsOf(scheduler.shutdownNow());
		scheduler = createThreadPool();
		super.musicModelCleared();
	}
	
	private void releasePermitsOf(List<Runnable> outstandingTasks) {
		for (Runnable task : outstandingTasks) {
			// The executor's queued tasks are futures, so the cast holds. cancel(false) fails for
			// a task that is already cancelled, which prevents a second release.
			if (((Future<?>) task).cancel(false)) semaphore.release();
		}
	}
	
	@Override public void cancelAssessments() {
		if (LOG.isInfoEnabled()) LOG.info("Cancelling assessments");
		// Waiting callers are interrupted first, so they give up before the executor is replaced.
		synchronized(queued) {
			if (LOG.isInfoEnabled()) LOG.info("Will interrupt: "+queued);
			for (Thread waitingThread : queued) {
				waitingThread.interrupt();
			}
			queued.clear();
		}
		
		albumToRunnable.clear();
		List<Runnable> outstandingTasks = scheduler.shutdownNow(); // remove anything waiting
		if (LOG.isDebugEnabled()) LOG.debug("When terminated threadpool, "+outstandingTasks+" were remaining");
		if (LOG.isDebugEnabled()) LOG.debug("After terminated threadpool, semaphore has "+semaphore.availablePermits()+" remaining");
		releasePermitsOf(outstandingTasks);
		scheduler = createThreadPool();
		
		super.cancelAssessments();
	}
	
	@Override public void unlockAll() {
		super.unlockAll();
	}
}
