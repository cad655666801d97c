/*
 * Tag change notifications become TagUpdate objects on a bounded queue of 250, and one consumer
 * thread takes each from the queue and runs its putWork. Each TagUpdate is built with a
 * BufferInAlbumUpdatesWork, which records a ModelUpdate in albumUpdates under a key of album name,
 * artist name and parent storage node. A scheduled sweep every bufferDelayMillis removes the
 * entries whose submitted timestamp is at least bufferDelayMillis old and hands them to a
 * one-thread music model pool. A semaphore caps unfinished submissions at 10. A new update for a
 * key replaces the one already buffered, so only the latest per key is run. The progress monitor
 * gets willWork when a key is first buffered and worked when it is sent.
 */
package com.talvolor.bliss.music.conceptual;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.AlbumArtistPair;
import com.talvolor.bliss.music.conceptual.model.ModelUpdates.ModelUpdate;
import com.talvolor.bliss.music.conceptual.model.TaggedUtils;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.util.CatchThrowableRunnable;
import com.talvolor.util.ThreadFactories;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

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

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class BufferedMusicModelTagListener extends MusicModelTagListener {

   public static final Logger LOG = Logger.getLogger(BufferedMusicModelTagListener.class);
   /**
    * Single daemon thread that drains blockingTaggedUpdateQueue, so TagUpdates are processed one
    * at a time in queue order.
    */
   private final ExecutorService queueConsumerExecutor = Executors.newSingleThreadExecutor(ThreadFactories.daemonWithNameFormat("taggedUpdateQueueConsumer"));
   private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(ThreadFactories.daemonWithNameFormat("albumUpdateBuffer"));
   /**
    * Built directly as a ThreadPoolExecutor with one thread and an unbounded queue, so model
    * updates run serially; the debug monitor relies on this type when it casts to read the active
    * count and queue size.
    */
   private final ExecutorService musicModelPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
            ThreadFactories.daemonWithNameFormatSuffixWithDate("musicModel pool"));
   private final ScheduledExecutorService schedulerMonitor = Executors.newSingleThreadScheduledExecutor(ThreadFactories.daemonWithNameFormat("musicModel thread pool monitor"));
   private final Multimap<StorageNode, Album> snToAlbumIndex = Multimaps.synchronizedMultimap(HashMultimap.<StorageNode, Album> create());
   /**
    * Guarded by synchronizing on the map itself; being a LinkedHashMap, the sweep visits keys in
    * first-insertion order, and replacing a value keeps the key's place.
    */
   private final Map<StorageNodeContainerAndAlbumAndArtistKey, ModelUpdate> albumUpdates = Maps.newLinkedHashMap();
   /**
    * Capacity 250: once full, put blocks the threads calling updated or deleted until the consumer
    * catches up.
    */
   private final BlockingQueue<TagUpdate> blockingTaggedUpdateQueue = new LinkedBlockingQueue<>(250);
   private final WriteableProgressMonitor monitor;

   /**
    * Buffer key: two updates for the same album name and artist in the same parent storage node
    * collapse into one entry.
    */
   private static class StorageNodeContainerAndAlbumAndArtistKey {
      private final String artistName;
      protected final String albumName;
      protected final StorageNode snContainer;

      public StorageNodeContainerAndAlbumAndArtistKey(String name, String artistName, StorageNode container) {
         albumName = name;
         snContainer = container;
         this.artistName = artistName;
      }

      public static StorageNodeContainerAndAlbumAndArtistKey valueOf(AlbumArtistPair album, StorageNode parent) {
         return new StorageNodeContainerAndAlbumAndArtistKey(album.getAlbumName(), album.getArtistName(), parent);
      }

      /**
       * Uses the parent of the first storage node the album reports; an album with no storage
       * nodes makes next() throw NoSuchElementException.
       */
      public static StorageNodeContainerAndAlbumAndArtistKey valueOf(AlbumArtistPair album, TaggedAlbum taggedAlbum) {
         return new StorageNodeContainerAndAlbumAndArtistKey(album.getAlbumName(), album.getArtistName(), taggedAlbum.getStorageNodes()
                  .iterator()
                  .next()
                  .getParent());
      }

      @Override
      public int hashCode() {
         return new HashCodeBuilder().append(albumName)
                  .append(artistName)
                  .append(snContainer)
                  .toHashCode();
      }

      @Override
      public boolean equals(Object obj) {
         // instanceof is false for null, so equals(null) returns false without a cast.
         if (!(obj instanceof StorageNodeContainerAndAlbumAndArtistKey)) {
            return false;
         }
         StorageNodeContainerAndAlbumAndArtistKey compare = (StorageNodeContainerAndAlbumAndArtistKey) obj;
         boolean equals = new EqualsBuilder().append(albumName, compare.albumName)
                  .append(artistName, compare.artistName)
                  .isEquals();
         boolean snContainerEquals = new EqualsBuilder().append(snContainer, compare.snContainer)
                  .isEquals();
         return equals && snContainerEquals;
      }

      @Override
      public String toString() {
         return albumName + " by " + artistName + " in " + snContainer;
      }
   }

   /**
    * Buffer delay in milliseconds, also used as the sweep period when passed to the constructor.
    */
   public static final int DEFAULT_BUFFER_DELAY = 2000;

   public BufferedMusicModelTagListener(TaggedModel taggedModel, WriteableMusicModel musicModel, final int bufferDelayMillis,
            WriteableProgressMonitor monitor) {
      super(musicModel, taggedModel);

      // Debug-only monitor, first run after 10 seconds and then every 10 seconds; the old* fields
      // keep the last logged counts between runs.
      schedulerMonitor.scheduleAtFixedRate(new Runnable() {
         private int oldMmActive;
         private int oldMmQueueSize;
         private int oldBlockingTaggedUpdateQueue;
         private int oldAlbumUpdatesSize;

         @Override
         public void run() {
            if (!LOG.isDebugEnabled()) {
               return;
            }
            ThreadPoolExecutor musicModelThreadPoolExecutor = (ThreadPoolExecutor) musicModelPool;
            int newMmActive = musicModelThreadPoolExecutor.getActiveCount();
            int newMmQueueSize = musicModelThreadPoolExecutor.getQueue()
                     .size();
            int newBlockingTaggedUpdateQueue = blockingTaggedUpdateQueue.size();
            int newAlbumUpdatesSize = albumUpdates.size();
            // Logs only when at least one of the four counts changed since the last log, so an
            // idle system stays quiet.
            if (oldMmActive == newMmActive && oldMmQueueSize == newMmQueueSize && oldBlockingTaggedUpdateQueue == newBlockingTaggedUpdateQueue
                     && oldAlbumUpdatesSize == newAlbumUpdatesSize) {
               return;
            }
            LOG.debug("Music model threads (active:waiting)  : (" + newMmActive + ":" + newMmQueueSize + ")");
            LOG.debug("albumUpdates : " + newAlbumUpdatesSize);
            LOG.debug("blockingTaggedUpdateQueue size : " + newBlockingTaggedUpdateQueue);
            oldMmActive = newMmActive;
            oldMmQueueSize = newMmQueueSize;
            oldBlockingTaggedUpdateQueue = newBlockingTaggedUpdateQueue;
            oldAlbumUpdatesSize = newAlbumUpdatesSize;
         }
      }, 10, 10, TimeUnit.SECONDS);
      this.monitor = monitor;
      scheduler.scheduleWithFixedDelay(new CatchThrowableRunnable() {
         // 10 permits: at most 10 sent updates are queued or running in the pool; the sweep thread
         // blocks in acquire beyond that, and because the schedule uses a fixed delay the next
         // sweep waits until this one finishes.
         private final Semaphore semaphore = new Semaphore(10);

         public void doRun() {
            // Ready updates are collected under the lock and submitted after it is released, so
            // threads buffering new updates are not held up while this thread waits for a permit.
            List<Runnable> toSubmit = Lists.newLinkedList();
            synchronized (albumUpdates) {
               Set<Entry<StorageNodeContainerAndAlbumAndArtistKey, ModelUpdate>> entrySet = albumUpdates.entrySet();
               long now = System.currentTimeMillis();
               for (Iterator<Entry<StorageNodeContainerAndAlbumAndArtistKey, ModelUpdate>> iterator = entrySet.iterator(); iterator.hasNext();) {
                  Entry<StorageNodeContainerAndAlbumAndArtistKey, ModelUpdate> update = iterator.next();
                  // Example with bufferDelayMillis 2000 and an update submitted at 1000: a sweep
                  // at 2500 sees 1500 and keeps it; a sweep at 3000 sees 2000 and sends it. A
                  // replacement update brings its own timestamp, so the wait starts again.
                  if (isReadyToSend(update.getValue()
                           .getSubmittedTimestamp(), now)) {
                     if (LOG.isDebugEnabled()) {
                        LOG.debug("Ready to send " + update.getKey() + " " + update.getValue());
                     }
                     toSubmit.add(update.getValue());
                     iterator.remove();
                     // Pairs with the single willWork recorded when this key was first buffered.
                     monitor.worked(1, getProgMonitorDescription(update.getKey().albumName));
                  }
               }
            }

            for (final Runnable runnable : toSubmit) {
               try {
                  semaphore.acquire();
                  try {
                     // The permit is released in finally, so an update that throws still frees its
                     // slot; the Throwable is logged and not rethrown.
                     musicModelPool.submit(new Runnable() {
                        @Override
                        public void run() {
                           try {
                              runnable.run();
                           } catch (Throwable t) {
                              LOG.error("Error while running music model update: " + t.getMessage(), t);
                           } finally {
                              semaphore.release();
                           }
                        }
                     });
                  } catch (RejectedExecutionException e) {
                     // The pool rejects tasks once shut down; the permit is returned here because
                     // the wrapper that would release it never runs.
                     semaphore.release();
                  }
               } catch (InterruptedException e) {
                  LOG.warn("Interrupted waiting for sempahore while sending " + runnable + " to music model pool", e);
               }
            }
         }

         private boolean isReadyToSend(Long value, long now) {
            return ((now - value) >= bufferDelayMillis);
         }
      }, 0, bufferDelayMillis, TimeUnit.MILLISECONDS);
      queueConsumerExecutor.execute(new CatchThrowableRunnable() {
         public void doRun() {
            try {
               // Runs until take is interrupted, for example by shutdownNow; a RuntimeException
               // from one update is logged and the loop keeps listening.
               while (true) {
                  TagUpdate take = blockingTaggedUpdateQueue.take();
                  try {
                     take.putWork();
                  } catch (RuntimeException e) {
                     LOG.error("Caught a " + e.getClass().getSimpleName() + " while executing " + take + ". Ignoring, and listening for more work.", e);
                  }
               }
            } catch (InterruptedException e) {
               LOG.info("Interrupted while waiting for " + Tagged.class.getSimpleName() + " to process", e);
            }
         }
      });
   }

   /**
    * One blocking put per album; an interrupt drops only that album's delete and the loop moves on
    * to the next.
    */
   private void blockingAddTaggedAlbumsToDeleteQueue(Iterable<TaggedAlbum> taggedAlbums) {
      for (TaggedAlbum taggedAlbum : taggedAlbums) {
         try {
            if (LOG.isDebugEnabled()) {
               LOG.debug("Adding to delete queue: " + taggedAlbums);
            }
            blockingTaggedUpdateQueue.put(remove(taggedAlbum));
         } catch (InterruptedException e) {
            LOG.warn("Failed to add " + taggedAlbum + " to the update queue. Will not process this tag", e);
         }
      }
   }

   private void blockingAddTaggedAlbumsToUpdateQueue(Iterable<TaggedAlbum> taggedAlbums) {
      for (TaggedAlbum taggedAlbum : taggedAlbums) {
         try {
            if (LOG.isDebugEnabled()) {
               LOG.debug("Adding to update queue: " + taggedAlbums);
            }
            blockingTaggedUpdateQueue.put(update(taggedAlbum));
         } catch (InterruptedException e) {
            LOG.warn("Failed to add " + taggedAlbum + " to the update queue. Will not process this tag", e);
         }
      }

   }

   /**
    * Both factories attach a fresh BufferInAlbumUpdatesWork, so the resulting model updates go
    * through albumUpdates and the delay rather than to the model at once.
    */
   TagUpdate update(TaggedAlbum taggedAlbum) {
      return new UpdateTagUpdate(taggedAlbum, new BufferInAlbumUpdatesWork());
   }

   TagUpdate remove(TaggedAlbum taggedAlbum) {
      return new RemoveTagUpdate(taggedAlbum, new BufferInAlbumUpdatesWork());
   }

   private class BufferInAlbumUpdatesWork implements ModelUpdateWork {

      @Override
      public void addUpdate(AlbumArtistPair album, ModelUpdate update) {
         if (LOG.isDebugEnabled()) {
            LOG.debug("Recording an album update to run in the future: " + update);
         }
         synchronized (albumUpdates) {
            // An update with no storage nodes is dropped without buffering, logging or progress.
            if (!update.getStorageNodes()
                     .isEmpty()) {
               StorageNodeContainerAndAlbumAndArtistKey key = StorageNodeContainerAndAlbumAndArtistKey.valueOf(album, update.getParentNode());
               if (LOG.isDebugEnabled()) {
                  LOG.debug(update + " for " + key);
               }
               // Either branch stores the update under the key. willWork is called only when no
               // earlier update was present, so each buffered key adds one unit of work however
               // many times it is replaced.
               if (albumUpdates.containsKey(key)) {
                  ModelUpdate removed = albumUpdates.put(key, update);
                  if (LOG.isDebugEnabled()) {
                     LOG.debug("Replaced " + removed + " with " + update + " from same directory");
                  }
               } else {
                  ModelUpdate overwritten = albumUpdates.put(key, update);
                  if (LOG.isDebugEnabled()) {
                     LOG.debug("Replaced " + overwritten + " with " + update);
                  }
                  if (null == overwritten) {
                     monitor.willWork(1, getProgMonitorDescription(key.albumName));
                  }
               }
            }
         }
      }
   }

   private static String getProgMonitorDescription(String albumName) {
      return "Buffering " + albumName;
   }

   public void updated(Tagged... tagged) {
      if (LOG.isDebugEnabled()) {
         LOG.debug("Updated: " + Arrays.toString(tagged));
      }
      // Queues an update for each distinct sibling album of the changed items.
      blockingAddTaggedAlbumsToUpdateQueue(TaggedUtils.getDistinctSiblingAlbums(tagged));
   }

   public void deleted(Tagged... tagged) {
      if (LOG.isDebugEnabled()) {
         LOG.debug("Deleted: " + Arrays.toString(tagged));
      }
      // Albums that getAlbumsFromOnlyAlbumsAndArtists returns for the deleted items are queued for
      // removal first.
      Iterable<TaggedAlbum> deletedAlbums = TaggedUtils.getAlbumsFromOnlyAlbumsAndArtists(tagged);
      blockingAddTaggedAlbumsToDeleteQueue(deletedAlbums);

      Collection<TaggedAlbum> siblingAlbums = Lists.newArrayList(TaggedUtils.getDistinctSiblingAlbums(tagged));
      // The remaining siblings are queued for update, minus any album already queued for removal,
      // so no album gets both a delete and an update from one call.
      siblingAlbums.removeAll(ImmutableList.copyOf(deletedAlbums));
      blockingAddTaggedAlbumsToUpdateQueue(siblingAlbums);
   }

   public void taggedModelCleared() {
   }

   /**
    * Stops this listener's threads and buffer first, then runs the superclass shutdown.
    */
   public void stop() {
      shutdown();
      super.shutdown();
   }

   /**
    * Buffered updates not yet sent are cleared and lost; shutdownNow interrupts the consumer and
    * drops pool tasks still waiting in its queue.
    */
   @Override
   public void shutdown() {
      synchronized (albumUpdates) {
         albumUpdates.clear();
      }
      snToAlbumIndex.clear();
      queueConsumerExecutor.shutdownNow();
      scheduler.shutdownNow();
      schedulerMonitor.shutdownNow();
      musicModelPool.shutdownNow();
   }
}
