/*
 * Buffers tag change events from the tagged model into delayed, de-duplicated updates to a
 * writeable music model. The updated and deleted callbacks turn each affected album into a
 * TagUpdate and put it on a bounded queue, blocking the caller when the queue is full. A single
 * consumer thread drains that queue and records a ModelUpdate in albumUpdates, keyed by album
 * name, artist name and parent directory, so a later event for the same key replaces the earlier
 * one. A scheduled flush pass removes entries older than the buffer delay and hands them to a
 * one-thread pool, with a semaphore capping how many are outstanding. Shared state is the
 * albumUpdates map, guarded by synchronizing on the map itself.
 */
package com.talvolor.bliss.music.conceptual;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.music.conceptual.model.AlbumArtistPair;
import com.talvolor.bliss.music.conceptual.model.AlbumTagStoreFacade;
import com.talvolor.bliss.music.conceptual.model.DefaultMusicModelDeletionStrategy;
import com.talvolor.bliss.music.conceptual.model.ModelUpdates.DeleteInferred;
import com.talvolor.bliss.music.conceptual.model.ModelUpdates.ModelUpdate;
import com.talvolor.bliss.music.conceptual.model.ModelUpdates.ModelUpdateFromTagged;
import com.talvolor.bliss.music.conceptual.model.ModelUpdates.NullUpdate;
import com.talvolor.bliss.music.conceptual.model.ModelUpdates.UpdateInferred;
import com.talvolor.bliss.music.conceptual.model.TaggedUtils;
import com.talvolor.bliss.music.conceptual.model.UnenforceableAlbum;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedListener;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.util.CatchThrowableRunnable;
import com.talvolor.util.ThreadFactories;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class BufferedMusicModelTagListener implements TaggedListener {

	public static final Logger LOG = Logger.getLogger(BufferedMusicModelTagListener.class);
	
	/**
	 * Daemon thread that runs the endless take loop over blockingTaggedUpdateQueue.
	 */
	private final ExecutorService queueConsumerExecutor = Executors.newSingleThreadExecutor(ThreadFactories.daemonWithNameFormat("taggedUpdateQueueConsumer"));
	/**
	 * Runs the flush pass that moves aged entries out of albumUpdates.
	 */
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(ThreadFactories.daemonWithNameFormat("albumUpdateBuffer"));
	/**
	 * Has exactly one thread, so submitted model updates run one at a time in submission order.
	 */
	private final ExecutorService musicModelPool = Executors.newFixedThreadPool(1, ThreadFactories.daemonWithNameFormatSuffixWithDate("musicModel pool"));
	private final ScheduledExecutorService schedulerMonitor = Executors.newSingleThreadScheduledExecutor(ThreadFactories.daemonWithNameFormat("musicModel thread pool monitor"));
	private final WriteableMusicModel musicModel;
	private final Multimap<StorageNode, Album> snToAlbumIndex = Multimaps.synchronizedMultimap(HashMultimap.<StorageNode, Album>create());
	/**
	 * Pending updates awaiting their delay; callers must hold this map's lock. Insertion order
	 * decides submission order, and a put on an existing key keeps the key's original position.
	 */
	private final Map<StorageNodeContainerAndAlbumAndArtistKey, ModelUpdate> albumUpdates = Maps.newLinkedHashMap();
	/**
	 * Capacity 250, so put blocks the listener's caller once 250 tag updates are waiting for the
	 * consumer.
	 */
	private final BlockingQueue<TagUpdate> blockingTaggedUpdateQueue = new LinkedBlockingQueue<BufferedMusicModelTagListener.TagUpdate>(250);
	private final TaggedModel taggedModel;
	private final WriteableProgressMonitor monitor;
	
	/**
	 * Identity of one buffered update. The same album and artist in two different directories
	 * produce two separate keys and two separate updates.
	 */
	private static class StorageNodeContainerAndAlbumAndArtistKey {
		
		private final String artistName;
		protected final String albumName;
		protected final StorageNode snContainer;
		
		public StorageNodeContainerAndAlbumAndArtistKey(String albumName, String artistName, StorageNode snContainer) {
			super();
			this.albumName = albumName;
			this.snContainer = snContainer;
			this.artistName = artistName;
		}

		public static StorageNodeContainerAndAlbumAndArtistKey valueOf(AlbumArtistPair album, StorageNode parent) {
			return new StorageNodeContainerAndAlbumAndArtistKey(album.getAlbumName(),album.getArtistName(),parent);
		}
		
		/**
		 * Takes the parent of the album's first storage node, so the album must have at least one
		 * node or iterator().next() throws NoSuchElementException.
		 */
		public static StorageNodeContainerAndAlbumAndArtistKey valueOf(AlbumArtistPair album, TaggedAlbum taggedAlbum) {
			return new StorageNodeContainerAndAlbumAndArtistKey(album.getAlbumName(),album.getArtistName(),taggedAlbum.getStorageNodes().iterator().next().getParent());
		}

		@Override
		public int hashCode() {
			// Built from the same three fields that equals compares, keeping the hash contract.
			return new HashCodeBuilder().append(albumName).append(artistName).append(snContainer).toHashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			
			if (!(obj instanceof StorageNodeContainerAndAlbumAndArtistKey)) {
				return false;
			}
			
			final StorageNodeContainerAndAlbumAndArtistKey compare = (StorageNodeContainerAndAlbumAndArtistKey) obj;
			
			final boolean equals = new EqualsBuilder()
				.append(albumName, compare.albumName)
				.append(artistName, compare.artistName).isEquals();
			
			// EqualsBuilder treats two null containers as equal, so keys with no container still
			// match each other.
			final boolean snContainerEquals = new EqualsBuilder().append(snContainer, compare.snContainer).isEquals();
			
			if (equals && snContainerEquals) {
				return true;
			}
			
			return false;
		}
		
		@Override
		public String toString() {
			return new StringBuilder(String.valueOf(albumName)).append(" by ").append(artistName).append(" in ").append(snContainer).toString();
		}
	}

	/**
	 * Suggested value for bufferDelayMillis, in milliseconds.
	 */
	public static final int DEFAULT_BUFFER_DELAY = 2000;

	/**
	 * Starts the three background tasks. The debug monitor is scheduled first, but it reads only
	 * fields initialised at declaration and its first run comes ten seconds later.
	 */
	public BufferedMusicModelTagListener(TaggedModel taggedModel, WriteableMusicModel musicModel, final int bufferDelayMillis, WriteableProgressMonitor monitor) {
		schedulerMonitor.scheduleAtFixedRate(
				new Runnable() {
					
					// Last logged values. They start at zero, so the first run logs only if a size
					// is already non-zero.
					private int oldMmActive;
					private int oldMmQueueSize;
					private int oldBlockingTaggedUpdateQueue;
					private int oldAlbumUpdatesSize;
					@Override
					public void run() {

						// Costs nothing unless debug logging is on.
						if (!LOG.isDebugEnabled()) {
							return;
						}
						
						// Executors.newFixedThreadPool returns a ThreadPoolExecutor, which exposes
						// the active count and the work queue.
						final ThreadPoolExecutor musicModelThreadPoolExecutor = (ThreadPoolExecutor) musicModelPool;
						
						final int newMmActive = musicModelThreadPoolExecutor.getActiveCount();
						final int newMmQueueSize = musicModelThreadPoolExecutor.getQueue().size();
						final int newBlockingTaggedUpdateQueue = blockingTaggedUpdateQueue.size();
						final int newAlbumUpdatesSize = albumUpdates.size();
						
						// Utilise this sneaky way to log when there are changes in the queue
						if (
								oldMmActive != newMmActive ||
								oldMmQueueSize != newMmQueueSize ||
								oldBlockingTaggedUpdateQueue != newBlockingTaggedUpdateQueue ||
								oldAlbumUpdatesSize != newAlbumUpdatesSize
							) {
							
							LOG.debug(new StringBuilder("Music model threads (active:waiting)  : (").append(newMmActive).append(":").append(newMmQueueSize).append(")").toString());
							LOG.debug(new StringBuilder("albumUpdates : ").append(newAlbumUpdatesSize).toString());
							LOG.debug(new StringBuilder("blockingTaggedUpdateQueue size : ").append(newBlockingTaggedUpdateQueue).toString());
							
							oldMmActive = newMmActive;
							oldMmQueueSize = newMmQueueSize;
							oldBlockingTaggedUpdateQueue = newBlockingTaggedUpdateQueue;
							oldAlbumUpdatesSize = newAlbumUpdatesSize;
						}
					}
				},
				10, 10, TimeUnit.SECONDS);
		// These are assigned before the flush pass and the consumer start, because both read
		// musicModel, taggedModel and monitor.
		this.musicModel = musicModel;
		this.taggedModel = taggedModel;
		this.monitor = monitor;
		// scheduleWithFixedDelay starts each pass bufferDelayMillis after the previous one ends,
		// including any time spent blocked on the semaphore, so passes never overlap.
		scheduler.scheduleWithFixedDelay(new CatchThrowableRunnable() {
			
			// 10 permits
			private final Semaphore semaphore = new Semaphore(10);
			
			public void doRun() {
				
				// Ready updates are only collected under the lock and are submitted after it is
				// released. Blocking on the semaphore therefore never stalls addUpdate on the
				// consumer thread.
				final List<Runnable> toSubmit = Lists.newLinkedList();
				
				synchronized (albumUpdates) {
					
					final Set<Entry<StorageNodeContainerAndAlbumAndArtistKey, ModelUpdate>> entrySet = albumUpdates.entrySet();
					// One timestamp per pass, so every entry in the pass is judged against the
					// same instant.
					final long now = System.currentTimeMillis();
					final Iterator<Entry<StorageNodeContainerAndAlbumAndArtistKey, ModelUpdate>> iterator = entrySet.iterator();
					while (iterator.hasNext()) {
						
						final Entry<StorageNodeContainerAndAlbumAndArtistKey, ModelUpdate> update = iterator.next();
						
						// With a 2000 ms delay and now at 3500, an entry submitted at 1000 waits
						// 2500 ms and is sent. One submitted at 2000 waits only 1500 ms and stays
						// for a later pass, so the real latency can approach twice the delay.
						if (isReadyToSend(update.getValue().getSubmittedTimestamp(),now)) {
							if (LOG.isDebugEnabled()) {
								LOG.debug(new StringBuilder("Ready to send ").append(update.getKey()).append(" ").append(update.getValue()).toString());
							}
							
							toSubmit.add(update.getValue());
							// Removal through the iterator avoids ConcurrentModificationException.
							// The worked call matches the single willWork made when this key was
							// first added.
							iterator.remove();
							monitor.worked(1,getProgMonitorDescription(update.getKey().albumName));
						}
					}
				}
				
				// Outside of the synchronize block, we can drop off the work to the music model
				for (final Runnable runnable : toSubmit) {
					
					try {
						
						// Blocks this scheduler thread while ten updates are still outstanding.
						semaphore.acquire();
						try {
							musicModelPool.submit(new Runnable() {
							
								@Override
								public void run() {
									// Catching Throwable keeps the pool thread alive after a
									// failing update, and the finally block returns the permit in
									// every case.
									try {
										runnable.run();
									} catch (Throwable t) {
										LOG.error(new StringBuilder("Error while running music model update: ").append(t.getMessage()).toString(), t);
									} finally {
										semaphore.release();
									}
								}
							});
						} catch (RejectedExecutionException e) {
							// A rejected task never runs its finally block, so the permit is
							// returned here. The update has already left albumUpdates and is
							// discarded.
							semaphore.release();
						}
						
					} catch (InterruptedException e) {
						// This runnable is not submitted, and the loop goes on to the next one.
						LOG.warn(new StringBuilder("Interrupted waiting for sempahore while sending ").append(runnable).append(" to music model pool").toString(),e);
					}
				}
					

				
			}

			// value is unboxed, so a null submitted timestamp would throw NullPointerException and
			// the pass would end early.
			private boolean isReadyToSend(Long value, long now) {
				if ((now - value) >= bufferDelayMillis) {
					return true;
				} else {
					return false;
				}
			}
		}, 0, bufferDelayMillis, TimeUnit.MILLISECONDS);
		
		
		queueConsumerExecutor.execute(new CatchThrowableRunnable() {

			@Override
			public void doRun() {
				
				try {
				
					while (true) {
						
						// Blocks until a tag update arrives. Interruption from shutdownNow
						// surfaces here.
						final TagUpdate take = blockingTaggedUpdateQueue.take();
						try {
							take.putWork();
						} catch (RuntimeException e) {
							LOG.error(new StringBuilder("Caught a ").append(e.getClass().getSimpleName()).append(" while executing ").append(take).append(". Ignoring, and listening for more work.").toString(), e);
						}
					}
				} catch (InterruptedException e) {
					LOG.info(new StringBuilder("Interrupted while waiting for ").append(Tagged.class.getSimpleName()).append(" to process").toString(), e);
				}
			}
		});
	}
	
	/**
	 * Queues one RemoveTagUpdate per album, blocking while the queue is full.
	 */
	private void blockingAddTaggedAlbumsToDeleteQueue(Iterable<TaggedAlbum> taggedAlbums) {
		
		for (TaggedAlbum taggedAlbum : taggedAlbums) {
			try {
				if (LOG.isDebugEnabled()) {
					LOG.debug(new StringBuilder("Adding to delete queue: ").append(taggedAlbums).toString());
				}
				blockingTaggedUpdateQueue.put(remove(taggedAlbum));
			} catch (InterruptedException e) {
				// Only this album is skipped. put clears the interrupt flag when it throws, so
				// later albums are still attempted.
				LOG.warn(new StringBuilder("Failed to add ").append(taggedAlbum).append(" to the update queue. Will not process this tag").toString(),e);
			}
		}
	}

	/**
	 * Queues one UpdateTagUpdate per album, with the same blocking and interrupt behaviour as the
	 * delete variant.
	 */
	private void blockingAddTaggedAlbumsToUpdateQueue(Iterable<TaggedAlbum> taggedAlbums) {
		
		for (TaggedAlbum taggedAlbum : taggedAlbums) {
			try {
				if (LOG.isDebugEnabled()) {
					LOG.debug(new StringBuilder("Adding to update queue: ").append(taggedAlbums).toString());
				}
				blockingTaggedUpdateQueue.put(update(taggedAlbum));
			} catch (InterruptedException e) {
				LOG.warn(new StringBuilder("Failed to add ").append(taggedAlbum).append(" to the update queue. Will not process this tag").toString(),e);
			}
		}
	}	

	
	TagUpdate update(TaggedAlbum taggedAlbum) {
		return new UpdateTagUpdate(taggedAlbum);
	}
	
	/**
	 * Derives the buffer key's album and artist names through AlbumTagStoreFacade, using "no
	 * artist" when the album has no artists, so artistless albums with the same name share that
	 * artist part of the key.
	 */
	private AlbumArtistPair lookupAlbumArtistPair(TaggedAlbum taggedAlbum) {
		final UnenforceableAlbum album = new AlbumTagStoreFacade(taggedModel,taggedAlbum);
		final Iterable<? extends Artist> artist = album.getArtists();
		final AlbumArtistPair albumArtistPair = new AlbumArtistPair(album.getName(), !Iterables.isEmpty(artist) ? Artists.artistIterableName(artist) : "no artist");
		return albumArtistPair;
	}

	/**
	 * Re-infers an album after its tags changed.
	 */
	private class UpdateTagUpdate extends TagUpdate {
		
		public UpdateTagUpdate(TaggedAlbum taggedAlbum) {
			super(taggedAlbum);
		}
		
		@Override
		public void putWork(TaggedAlbum taggedAlbum) {
			final AlbumArtistPair albumArtistPair = lookupAlbumArtistPair(taggedAlbum);
			if (LOG.isDebugEnabled()) {
				LOG.debug(albumArtistPair);
			}
			addUpdate(albumArtistPair, new UpdateInferred(musicModel, taggedAlbum));
		}
	}
	
	/**
	 * Handles an album whose tags were deleted, deciding whether the inferred model entry should
	 * stay, be refreshed or be deleted.
	 */
	private class RemoveTagUpdate extends TagUpdate {
		
		public RemoveTagUpdate(TaggedAlbum taggedAlbum) {
			super(taggedAlbum);
		}
		
		/**
		 * Works in three stages, each feeding addUpdate: a refresh-or-null pass, a conditional
		 * refresh-or-delete pass, then whatever the deletion strategy decides. A later stage that
		 * produces a key already buffered replaces the earlier update for that key.
		 */
		@Override
		public void putWork(TaggedAlbum taggedAlbum) {
			
			final TaggedArtist deducedArtist = taggedAlbum.deduceArtist();

			// Without a deduced artist there is no album-artist pair to build, so nothing is
			// buffered.
			if (deducedArtist == null) {
				LOG.warn(new StringBuilder("No artists found for ").append(taggedAlbum).append(" so not attempting a remove operation").toString());
				return;
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("taggedArtist for deleted album ").append(taggedAlbum.getName()).append(": ").append(deducedArtist).toString());
			}

			// If other albums with this name and artist still exist they are re-inferred.
			// Otherwise a NullUpdate is recorded for the deleted album.
			sendModelUpdatesForAlbumArtist(taggedAlbum, deducedArtist, new Function<TaggedAlbum, ModelUpdateFromTagged>() {
				
				@Override
				public ModelUpdateFromTagged apply(TaggedAlbum input) {
					return new NullUpdate(input);
				};
				
			}, 
			new Function<TaggedAlbum, ModelUpdateFromTagged>() {
				
				@Override
				public ModelUpdateFromTagged apply(TaggedAlbum input) {
					return new UpdateInferred(musicModel, input);
				};
			});
				
			/* Remove the inferred album-artist pair only when every track of the album still exists
			 * and no longer carries the deduced artist tag.
			 */
			
			if (Iterables.all(taggedAlbum.getStorageNodes(), new Predicate<StorageNode>() {
				// True only for an existing node whose artist tag is null, empty or different from
				// the deduced artist. A missing node or a failed read gives false and blocks
				// deletion. Iterables.all returns true when there are no storage nodes.
				public boolean apply(StorageNode input) {
					
					try {
						if (input.exists()) {
							final String artistTag = input.getProperty(CommonTags.ARTIST);
							if (
									artistTag != null && 
									artistTag.length() != 0 && 
									artistTag.equals(deducedArtist.getName())) 
							{
								return false;
							}
							return true;
						} else {
							return false;
						}
					} catch (UnsupportedPropertyRetrievalException e) {
						LOG.error("Failed to query track artist when checking an inferred artist has actually been deleted",e);
					} catch (IOException e) {
						LOG.error("Failed to query track artist when checking an inferred artist has actually been deleted",e);
					}
					return false;
				}
			})) {
				// Same choice as the first pass, but a DeleteInferred is recorded when nothing
				// extant remains, replacing the NullUpdate if both share a key.
				sendModelUpdatesForAlbumArtist(taggedAlbum, deducedArtist, new Function<TaggedAlbum, ModelUpdateFromTagged>() {
					
					@Override
					public ModelUpdateFromTagged apply(TaggedAlbum input) {
						return new DeleteInferred(musicModel, input);
					};
					
				}, 
				new Function<TaggedAlbum, ModelUpdateFromTagged>() {
					
					@Override
					public ModelUpdateFromTagged apply(TaggedAlbum input) {
						return new UpdateInferred(musicModel, input);
					};
				});
			}
			
			// Record the updates decided by the deletion strategy
			for (Entry<AlbumArtistPair, ModelUpdate> update : new DefaultMusicModelDeletionStrategy(
					taggedAlbum, 
					deducedArtist,
					taggedModel,
					musicModel).decideUpdates().entrySet()) {
			
				// Every strategy decision goes through addUpdate, so an update with no storage
				// nodes is dropped there as well.
				addUpdate(update.getKey(), update.getValue());
			}
		}
		
		/**
		 * Chooses between the two factories. With extant albums, one update per extant album is
		 * buffered and the deletion factory is never called.
		 */
		private void sendModelUpdatesForAlbumArtist(TaggedAlbum taggedAlbum,
				TaggedArtist deducedArtist, 
				Function<TaggedAlbum, ModelUpdateFromTagged> modelDeletionFactory, 
				Function<TaggedAlbum, ModelUpdateFromTagged> modelUpdateFactory) {
		
			final Collection<TaggedAlbum> extantTaggedAlbums = retrieveExtantTaggedAlbums(taggedAlbum, deducedArtist);
			// The key uses the deduced artist's name, not the name that lookupAlbumArtistPair
			// would compute.
			final AlbumArtistPair aap = new AlbumArtistPair(taggedAlbum.getName(), deducedArtist.getName());
			if (!extantTaggedAlbums.isEmpty()) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(new StringBuilder("Album tag was deleted: ").append(taggedAlbum).append(" but will now send update events for ").append(aap).append(" because ").append(extantTaggedAlbums).append(" still exist").toString());
				}
				for (TaggedAlbum extantAlbum : extantTaggedAlbums) {
					// Each extant album's update gets its own parent node, so albums in different
					// directories become separate keys.
					addUpdate(aap, modelUpdateFactory.apply(extantAlbum));
				}
				return;
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("Album tag was deleted: ").append(taggedAlbum).append(" and will now send deletion event for ").append(aap).toString());
			}
			addUpdate(aap,modelDeletionFactory.apply(taggedAlbum));
		}		
		
		/**
		 * The HashSet drops duplicate albums returned by the album mapper.
		 */
		private Collection<TaggedAlbum> retrieveExtantTaggedAlbums(TaggedAlbum taggedAlbum, TaggedArtist taggedArtist) {
			final Collection<TaggedAlbum> extantTaggedAlbums = Sets.newHashSet();
			extantTaggedAlbums.addAll(taggedModel.getAlbumMapper().retrieveAlbums(taggedArtist, taggedAlbum.getName()));
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("Extant album tags for same album: ").append(extantTaggedAlbums).toString());
			}
			
			return extantTaggedAlbums;
		}
	}
	
	TagUpdate remove(TaggedAlbum taggedAlbum) {
		return new RemoveTagUpdate(taggedAlbum);
	}

	/**
	 * Holds the album an event refers to. The consumer thread calls putWork(), which forwards it
	 * to the subclass.
	 */
	private abstract class TagUpdate {
		private final TaggedAlbum taggedAlbum;
		
		public TagUpdate(TaggedAlbum taggedAlbum) {
			this.taggedAlbum = taggedAlbum;
		}
		
		@Override
		public String toString() {
			// For example "RemoveTagUpdate for Abbey Road" in logs.
			return new StringBuilder(getClass().getSimpleName()).append(" for ").append(taggedAlbum.getName()).toString();
		}
		
		protected void putWork() {
			putWork(taggedAlbum);
		}
		
		protected abstract void putWork(TaggedAlbum taggedAlbum);
		
		/**
		 * Prepares the update to be made in the future, only if the update has any storage nodes
		 */
		protected void addUpdate(AlbumArtistPair album,ModelUpdate update) {
			
			if (LOG.isDebugEnabled()) {
				LOG.debug(new StringBuilder("Recording an album update to run in the future: ").append(update).toString());
			}
			
			// Shares its lock with the flush pass, so recording and draining never interleave.
			synchronized (albumUpdates) {
				
				final StorageNodeContainerAndAlbumAndArtistKey key;
				
				// Updates with no storage nodes have no parent directory to key on and are
				// silently dropped.
				if (!update.getStorageNodes().isEmpty()) {
					
					// The update has some storageNodes, so key it by their parent node
					key = StorageNodeContainerAndAlbumAndArtistKey.valueOf(album, update.getParentNode());

					if (LOG.isDebugEnabled()) {
						LOG.debug(update + " for " + key);
					}
						
					// Replacing an existing key keeps its place in the map and leaves the progress
					// total unchanged, because the earlier willWork still stands.
					if (albumUpdates.containsKey(key)) {
						final ModelUpdate removed = albumUpdates.put(key, update);
						if (LOG.isDebugEnabled()) {
							LOG.debug(new StringBuilder("Replaced ").append(removed).append(" with ").append(update).append(" from same directory").toString());
						}
					} else {
						final ModelUpdate overwritten = albumUpdates.put(key, update);
						if (LOG.isDebugEnabled()) {
							LOG.debug(new StringBuilder("Replaced ").append(overwritten).append(" with ").append(update).toString());
						}
						// This is a new update, so increase the total size of progress
						if (overwritten == null) {
							monitor.willWork(1,getProgMonitorDescription(key.albumName));
						}
					}
				}
			}
		}
	}

	/**
	 * willWork and worked receive the same text, e.g. "Buffering Abbey Road".
	 */
	private static String getProgMonitorDescription(
			String albumName) {
		return new StringBuilder("Buffering ").append(albumName).toString();
	}
	
	
	/**
	 * Re-infers every distinct sibling album of the changed items, and may block while the queue
	 * is full.
	 */
	@Override
	public void updated(Tagged... tagged) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("Updated: ").append(Arrays.toString(tagged)).toString());
		}
		blockingAddTaggedAlbumsToUpdateQueue(TaggedUtils.getDistinctSiblingAlbums(tagged));
	}
	
	/**
	 * Albums taken from the deleted items go to the delete queue. Their sibling albums, minus
	 * those being deleted, are re-inferred instead.
	 */
	@Override
	public void deleted(Tagged... tagged) {
		
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder("Deleted: ").append(Arrays.toString(tagged)).toString());
		}
		
		final Iterable<TaggedAlbum> deletedAlbums = TaggedUtils.getAlbumsFromOnlyAlbumsAndArtists(tagged);
		blockingAddTaggedAlbumsToDeleteQueue(deletedAlbums);
		
		final Collection<TaggedAlbum> siblingAlbums = Lists.newArrayList(TaggedUtils.getDistinctSiblingAlbums(tagged));
		
		// The Iterable is copied before removeAll. ImmutableList.copyOf throws
		// NullPointerException on a null element.
		siblingAlbums.removeAll(ImmutableList.copyOf(deletedAlbums));
		
		blockingAddTaggedAlbumsToUpdateQueue(siblingAlbums);
	}

	/**
	 * Clearing the tagged model queues no work here.
	 */
	@Override
	public void taggedModelCleared() {
	}

	/**
	 * Same as shutdown, then also shuts the music model down.
	 */
	public void stop() {
		shutdown();
		musicModel.shutdown();
	}

	/**
	 * Buffered updates that were not yet sent are discarded. shutdownNow interrupts the consumer's
	 * take and stops further flush and monitor runs.
	 */
	public void shutdown() {
		synchronized (albumUpdates) {
			albumUpdates.clear();
		}
		snToAlbumIndex.clear();
		queueConsumerExecutor.shutdownNow();
		scheduler.shutdownNow();
		schedulerMonitor.shutdownNow();
	}
}
