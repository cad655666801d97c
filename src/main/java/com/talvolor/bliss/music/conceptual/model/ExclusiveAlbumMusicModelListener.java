/*
 * Serialises compliance assessments per album. The first update for an album locks it and is
 * passed to the wrapped listener, and updates that arrive while it is locked collapse into one
 * pending reassessment. An album is locked while it is a key in deferredEvents, and the key's
 * value is what runs on unlock. ExclusiveComplianceUpdate releases the lock once the passed-on
 * update has executed. unlock then gives the pending runnable to a background thread, which calls
 * albumUpdated again for the album as the model now holds it.
 */
package com.talvolor.bliss.music.conceptual.model;

import static com.talvolor.bliss.music.conceptual.model.TaggedUtils.getDistinctSiblingAlbums;
import static com.talvolor.bliss.music.conceptual.model.TaggedUtils.onlyFirstOrNoAlbum;
import static com.google.common.collect.Iterables.concat;
import static com.google.common.collect.Iterables.filter;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.activity.model.ComplianceActivity;
import com.talvolor.bliss.platform.activity.model.ComplianceActivityDao;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.util.CatchThrowableRunnable;
import com.talvolor.util.Option;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.MapMaker;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Defers calling the wrapped listener in case more children for the album are assessed
 * Normally, there are plenty of orphans so waiting until all siblings are received is helpful for the UI and
 * reduce changes for assessments
 */

public class ExclusiveAlbumMusicModelListener implements MusicModelListener
{
	private static final Logger LOG = Logger.getLogger(ExclusiveAlbumMusicModelListener.class);
	
	private final MusicModelListener wrapped;
	/**
	 * A key that is present means the album is locked, and its value runs on unlock. Albums are
	 * matched by their equals and hashCode.
	 */
	private final Map<Album,Runnable> deferredEvents = new MapMaker().concurrencyLevel(5).makeMap();
	private final WriteableMusicModel musicModel;
	private final ActivityStream activityStream;
	private final TaggedModel taggedModel;
	/**
	 * A single thread, so deferred reassessments run one at a time, in unlock order, off the
	 * thread that called unlock.
	 */
	private final Executor unlockExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat(getClass().getSimpleName()+"-unlockExecutor").build());
	
	/**
	 * Value for a locked album with no later update waiting; running it does nothing.
	 */
	private static class NoUpdate implements Runnable
	{
		private static final NoUpdate INSTANCE = new NoUpdate();

		public void run() {}
	}
	
	/**
	 * Stored in place of NoUpdate when another update arrives for a locked album. A later arrival
	 * replaces it, so any number of updates while locked give one rerun.
	 */
	class LockedAlbumUpdated implements Runnable
	{
		private final Album album;
		public LockedAlbumUpdated(Album album)
		{ this.album = album; }
		
		public void run()
		{
			// Joins the still-existing storage nodes of the album captured at lock time with those
			// of the model's current copy; if neither has any, nothing is reassessed.
			Collection<StorageNode> actualExtantSns = ImmutableList.copyOf(concat(filter(album.getStorageNodes(),StorageNodePredicates.EXISTS),filter(musicModel.lookupAlbum(album).getStorageNodes(),StorageNodePredicates.EXISTS)));
			if(actualExtantSns.isEmpty())
				LOG.warn("Failed to lookup existing SNs for "+ModelUtils.getAlbumByArtistString(album)+", will not inform listener of update");
			else
			{
				Collection<TaggedAlbum> taggedAlbums = taggedModel.getAlbumMapper().retrieve(actualExtantSns.toArray(new StorageNode[actualExtantSns.size()]));
				Collection<TaggedAlbum> distinctSiblingAlbums = getDistinctSiblingAlbums(taggedAlbums);
				
				// onlyFirstOrNoAlbum picks from the distinct sibling albums of the tagged albums
				// read from those nodes; when it picks nothing, only a warning is logged.
				Option<? extends Album> onlyFirstOrNoAlbum = onlyFirstOrNoAlbum(distinctSiblingAlbums);
				if(!onlyFirstOrNoAlbum.populated())
					LOG.warn("Couldn't find an album for "+distinctSiblingAlbums);
				
				for(Album canonicalAlbum : onlyFirstOrNoAlbum)
				{
					if(LOG.isDebugEnabled())
						LOG.debug("Sending canonical album to be assessed: "+canonicalAlbum);
					
					// unlock has already removed the entry, so unless another update relocked the
					// album meanwhile, this update locks it again and is passed on.
					albumUpdated(new AlbumComplianceUpdate(musicModel,activityStream,canonicalAlbum));
				}
			}			
		}
		
		public String toString()
		{ return LockedAlbumUpdated.class.getSimpleName()+":"+ModelUtils.getAlbumByArtistString(album) + " with tracks: {"+Joiner.on(",").join(album.getTracks())+"}"; }
	}
	
	/**
	 * Unlocks the album once the wrapped update has been executed
	 */
	class ExclusiveComplianceUpdate implements ComplianceUpdate<Album>
	{
		private final ComplianceUpdate<Album> wrapped;

		public ExclusiveComplianceUpdate(ComplianceUpdate<Album> compliancy) { wrapped = compliancy; }

		public Album getElement()
		{ return wrapped.getElement(); }

		public Album getEnforceable()
		{ return wrapped.getEnforceable(); }

		/**
		 * Unlocking in finally releases the album even when the wrapped execution throws;
		 * otherwise later updates for it would only be recorded, never sent.
		 */
		public ComplianceExecution execute(PolicyCommand cmd, Platform platform) 
		{ try { return wrapped.execute(cmd,platform); } finally { unlock(wrapped.getElement()); } }

		public ComplianceActivityDao<? extends ComplianceActivity> getActivityDao()
		{ return wrapped.getActivityDao(); }

		public String toString()
		{ return wrapped.toString(); }

	}
	
	
	public ExclusiveAlbumMusicModelListener(MusicModelListener wrapped, WriteableMusicModel mm, ActivityStream activityStream,TaggedModel taggedModel)
	{
		this.wrapped = wrapped;
		this.musicModel = mm;
		this.activityStream = activityStream;
		this.taggedModel = taggedModel;
	}
	
	
	public void albumUpdated(ComplianceUpdate<Album> compliancy)
	{
		// While the album is locked, this update is not forwarded; a reassessment is recorded to
		// run on unlock instead.
		// Serialises locking and dispatch to the wrapped listener.
		synchronized (wrapped)
		{
			// Example: update 1 for album A finds no key, locks A with NoUpdate and is passed on;
			// updates 2 and 3 arrive before it executes and leave one LockedAlbumUpdated; when
			// update 1 finishes, that single reassessment runs.
			if(ifLockedRecordFutureReassessment(compliancy.getElement()))
				return;
			lockNotifications(compliancy.getElement());
			wrapped.albumUpdated(new ExclusiveComplianceUpdate(compliancy));
		}
	}
	
	/**
	 * 
	 * @return true iff the album was locked (so that further assessments should be suppressed)
	 */
	private boolean ifLockedRecordFutureReassessment(Album album)
	{
		
		synchronized(deferredEvents)
		{
			if(deferredEvents.containsKey(album))
			{
				// The put overwrites, so a NoUpdate becomes a pending reassessment and an earlier
				// pending one is swapped for an equal new one.
				deferredEvents.put(album, new LockedAlbumUpdated(album));
				LOG.info("locked "+ModelUtils.getAlbumByArtistString(album)+" (hashcode: "+album.hashCode()+") with "+LockedAlbumUpdated.class.getSimpleName());
				return true;
			}
			else if(LOG.isDebugEnabled())
				LOG.debug("Album "+album+" was not in "+deferredEvents);
			
			return false;
		}
	}
	
	
	
	public void unlock(Album unlockedAlbum)
	{
		//get and remove has to be atomic
		Runnable unlocked = null;
		synchronized(deferredEvents)
		{
			// Unlocking an album that is not locked only logs; nothing is scheduled.
			if(!deferredEvents.containsKey(unlockedAlbum))
			{				
				LOG.info("Asked to unlock "+ModelUtils.getAlbumByArtistString(unlockedAlbum)+" (hashcode: "+unlockedAlbum.hashCode()+") but no record exists");
				return;
			}
			else unlocked = deferredEvents.remove(unlockedAlbum);
		}
		
		if(LOG.isDebugEnabled())
			LOG.debug("Unlocked: "+ModelUtils.getAlbumByArtistString(unlockedAlbum)+", will run "+unlocked);
		
		// do not block the thread that asked to unlock
		final Runnable toRun = unlocked;
		unlockExecutor.execute(new CatchThrowableRunnable()
		{
			@Override
			protected void doRun()
			{ if(toRun!=null) toRun.run(); }
		});
	}

	
	/**
	 * {@inheritDoc}
	 */
	public void musicModelCleared()
	{ deferredEvents.clear(); wrapped.musicModelCleared(); }

	/**
	 * {@inheritDoc}
	 */
	public void cancelAssessments()
	{ wrapped.cancelAssessments(); }

	
	public void lockNotifications(Album lockedAlbum)
	{
		synchronized(deferredEvents)
		{
			// Locking an album that is already locked keeps its current value, so a pending
			// reassessment is not lost.
			if(deferredEvents.containsKey(lockedAlbum))
			{
				LOG.info("Attempted to lock "+ModelUtils.getAlbumByArtistString(lockedAlbum)+" (hashcode: "+lockedAlbum.hashCode()+") but was already locked");
				return;
			}
			deferredEvents.put(lockedAlbum, NoUpdate.INSTANCE);
			LOG.info("locked "+ModelUtils.getAlbumByArtistString(lockedAlbum)+" (hashcode: "+lockedAlbum.hashCode()+") with "+NoUpdate.INSTANCE);
			
			if(LOG.isDebugEnabled())
				LOG.debug("Locked: "+ModelUtils.getAlbumByArtistString(lockedAlbum));
		}
	}

	
	public void unlockNotifications(Album unlockedAlbum)
	{ unlock(unlockedAlbum); }

	
	/**
	 * Clears every lock without running pending reassessments or telling the wrapped listener.
	 */
	public void unlockAll()
	{
		synchronized(deferredEvents)
		{ deferredEvents.clear(); }
	}



}
