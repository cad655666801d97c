/*
 * Serialises album update notifications to a wrapped listener so each album has at most one
 * assessment in flight, and folds updates that arrive meanwhile into one later reassessment. A map
 * from albums to deferred Runnables acts as the lock table. albumUpdated locks an album by storing
 * a no-op, then hands the wrapped listener an update whose execute unlocks the album when it ends.
 * Updates that arrive while the album is locked replace that entry with a task that reloads the
 * album from its storage nodes. Unlocking removes the entry and runs its task on a single
 * background thread, which calls albumUpdated again.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.util.CatchThrowableRunnable;
import com.talvolor.util.Option;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.MapMaker;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Allows listeners via locks to ensure concurrency safety by postponing notifications
 *
 */
public class ExclusiveAlbumMusicModelListener implements MusicModelListener {
	
	/**
	 * Decorator that releases the album's lock once the compliance work has run; every other call
	 * is forwarded unchanged.
	 */
	class ExclusiveComplianceUpdate implements ComplianceUpdate<Album> {

		private final ComplianceUpdate<Album> wrapped;
		
		public ExclusiveComplianceUpdate(ComplianceUpdate<Album> compliancy) {
			this.wrapped = compliancy;
		}
		
		@Override
		public Album getElement() {
			return wrapped.getElement();
		}

		@Override
		public Album getEnforceable() {
			return wrapped.getEnforceable();
		}

		@Override
		public ComplianceExecution execute(PolicyCommand cmd) {
			// The finally unlocks even when execute throws. Without it the album would stay in
			// deferredEvents, and all its later updates would be deferred until unlockAll or
			// musicModelCleared. getElement gives the same album key that albumUpdated locked.
			try {
				return wrapped.execute(cmd);
			}
			finally {
				unlock(wrapped.getElement());
			}
		}

		@Override
		public Activity getActivity() {
			return wrapped.getActivity();
		}

		@Override
		public String toString() {
			return wrapped.toString();
		}
		
	}

	private final static Logger LOG = Logger.getLogger(ExclusiveAlbumMusicModelListener.class);
	
	private final MusicModelListener wrapped;

	/**
	 * Lock table matched by Album equality: a present key means the album is locked, and the value
	 * is what unlock will run, either NoUpdate or a pending LockedAlbumUpdated. Check-then-act
	 * steps synchronize on the map itself.
	 */
	private final Map<Album, Runnable> deferredEvents = new MapMaker().concurrencyLevel(5).makeMap();

	private final WriteableMusicModel musicModel;
	
	private final ActivityStream activityStream;

	private final TaggedModel taggedModel;
	
	/**
	 * A single thread, so deferred reassessments run one at a time, in unlock order, off the
	 * caller's thread.
	 */
	private final Executor unlockExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat(getClass().getSimpleName() + "-unlockExecutor").build());
	
	public ExclusiveAlbumMusicModelListener(final MusicModelListener wrapped, WriteableMusicModel mm, ActivityStream activityStream, TaggedModel taggedModel) {
		this.wrapped = wrapped;
		this.musicModel = mm;
		this.activityStream = activityStream;
		this.taggedModel = taggedModel;
	}
	
	@Override
	public void albumUpdated(final ComplianceUpdate<Album> compliancy) {
		// Cheap first check before waiting on the wrapped listener's monitor, so a locked album
		// just records its reassessment without blocking.
		if(ifLockedRecordFutureReassessment(compliancy.getElement())) {
			return;
		}
		
		synchronized(wrapped) {
			// Checked again because another thread holding the monitor may have locked this album
			// while this one waited. This check and the lock below both run under the wrapped
			// monitor, so two albumUpdated calls cannot both lock the same album.
			if(ifLockedRecordFutureReassessment(compliancy.getElement())) {
				return;
			}
			lockNotifications(compliancy.getElement());
			wrapped.albumUpdated(new ExclusiveComplianceUpdate(compliancy));
		}
	}
	
	/**
	 * Returns true for a locked album after overwriting its deferred task with a
	 * LockedAlbumUpdated. Repeated updates during one lock therefore collapse: three updates while
	 * locked leave a single reassessment task.
	 */
	private boolean ifLockedRecordFutureReassessment(final Album album) {
		synchronized (deferredEvents) {
			if(deferredEvents.containsKey(album)) {
				deferredEvents.put(album, new LockedAlbumUpdated(album));
				LOG.info("locked " + ModelUtils.getAlbumByArtistString(album) + " (hashcode: " + album.hashCode() + ") with " + LockedAlbumUpdated.class.getSimpleName());
				return true;
			}
			else {
				if( LOG.isDebugEnabled() ) {
					LOG.debug("Album " + album + " was not in " + deferredEvents);
				}
				return false;
			}
		}
	}
	
	/*
	 * Intent: take the aggregate result of all MC calls and save them into a new album, and then consider that new
	 * album as the new canonical for the album.
	 */
	class LockedAlbumUpdated implements Runnable {
		
		private final Album album;
		
		public LockedAlbumUpdated(final Album album) {
			this.album = album;
		}
		
		@Override
		public void run() {
			// collect the storage nodes that still exist, from both the album and the model's version of it
			Collection<StorageNode> actualExtantSns = ImmutableList.copyOf(
				Iterables.concat(
					Iterables.filter(album.getStorageNodes(), StorageNodePredicates.EXISTS),
					Iterables.filter(musicModel.lookupAlbum(album).getStorageNodes(), StorageNodePredicates.EXISTS)
				)
			);
			
			// With no existing storage nodes there is nothing to reload the album from, so the
			// reassessment is dropped.
			if(actualExtantSns.isEmpty()) {
				LOG.warn("Failed to lookup existing SNs for " + ModelUtils.getAlbumByArtistString(album) + ", will not inform listener of update");
				return;
			}
			// get the latest version of the album out of the model as it should be accurate
			final Collection<TaggedAlbum> taggedAlbums = taggedModel.getAlbumMapper().retrieve(actualExtantSns.toArray(new StorageNode[actualExtantSns.size()]));

			final Collection<TaggedAlbum> distinctSiblingAlbums = TaggedUtils.getDistinctSiblingAlbums(taggedAlbums);
			
			// Only the first distinct sibling album is used; when there is none, the loop below
			// does nothing and no update is sent.
			final Option<? extends Album> latestAlbums = TaggedUtils.onlyFirstOrNoAlbum(distinctSiblingAlbums);
			
			if(!latestAlbums.populated()) {
				LOG.warn("Couldn't find an album for " + distinctSiblingAlbums);
			}
			
			// The Option iterates zero or one time.
			for(Album canonicalAlbum : latestAlbums) {

				if( LOG.isDebugEnabled() ) {
					LOG.debug("Sending canonical album to be assessed: " + canonicalAlbum);
				}
				
				// Re-enters albumUpdated on the unlock thread. unlock has already removed the
				// entry, so the album is locked afresh and assessed, unless another update locked
				// it first, in which case this one is deferred again.
				albumUpdated(new AlbumComplianceUpdate(musicModel, activityStream, canonicalAlbum));
			}
		}
		
		@Override
		public String toString() {
			return getClass().getSimpleName() + ":" + ModelUtils.getAlbumByArtistString(album) + " with tracks: " + "{" + Joiner.on(",").join(album.getTracks()) + "}";
		}
	}
	
	/**
	 * Marks a locked album that has nothing to rerun; one shared instance serves because it holds
	 * no state.
	 */
	private static class NoUpdate implements Runnable {
		
		private final static NoUpdate INSTANCE = new NoUpdate();
		
		@Override
		public void run() {
		}
	}

	/**
	 * The entry is removed under the map lock, but its task runs later on unlockExecutor, outside
	 * that lock and off the caller's thread. Unlocking an album that is not locked only logs.
	 */
	public void unlock(final Album unlockedAlbum) {
		final Runnable toRun;
		synchronized (deferredEvents) {
			if(deferredEvents.containsKey(unlockedAlbum)) {
				toRun = deferredEvents.remove(unlockedAlbum);
			}
			else {
				LOG.info("Asked to unlock " + ModelUtils.getAlbumByArtistString(unlockedAlbum) + " (hashcode: " + unlockedAlbum.hashCode() + ") but no record exists");
				return;
			}
		}
		if(LOG.isDebugEnabled()) {
			LOG.debug("Unlocked: " + ModelUtils.getAlbumByArtistString(unlockedAlbum) + ", will run " + toRun);
		}
		// run the deferred update on the unlock executor rather than the caller's thread
		unlockExecutor.execute(new CatchThrowableRunnable() {
			@Override
			protected void doRun() {
				if(null!=toRun) {
					toRun.run();
				}
			}
		});
	}

	@Override
	public void musicModelCleared() {
		// Clearing the lock table discards pending reassessments without running them.
		deferredEvents.clear();
		wrapped.musicModelCleared();
	}
	
	@Override
	public void cancelAssessments() {
		wrapped.cancelAssessments();
	}

	@Override
	public void lockNotifications(final Album lockedAlbum) {
		synchronized (deferredEvents) {
			// An existing entry is kept, so a pending LockedAlbumUpdated is not reset to NoUpdate.
			if(deferredEvents.containsKey(lockedAlbum)) {
				LOG.info("Attempted to lock " + ModelUtils.getAlbumByArtistString(lockedAlbum) + " (hashcode: " + lockedAlbum.hashCode() + ") but was already locked");
			}
			else {
				deferredEvents.put(lockedAlbum, NoUpdate.INSTANCE);
				LOG.info("locked " + ModelUtils.getAlbumByArtistString(lockedAlbum) + " (hashcode: " + lockedAlbum.hashCode() + ") with " + NoUpdate.INSTANCE);
				if(LOG.isDebugEnabled()) {
					LOG.debug("Locked: " + ModelUtils.getAlbumByArtistString(lockedAlbum));
				}
			}
		}
	}

	@Override
	public void unlockNotifications(final Album unlockedAlbum) {
		unlock(unlockedAlbum);
	}

	@Override
	public void unlockAll() {
		// Clears every lock without running the deferred tasks, so any pending reassessments are
		// lost.
		synchronized (deferredEvents) {
			deferredEvents.clear();
		}
	}
}
