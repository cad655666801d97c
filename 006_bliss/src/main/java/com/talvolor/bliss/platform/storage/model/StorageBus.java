/*
 * Declares the contract for a storage bus: start yields a Flowable of storage node events, the
 * rescan overloads yield Flowables of node lists, and restartForFilesystem returns a StorageBus
 * built from a file system observer provider and a tagged model. Most operations may throw
 * InterruptedException, so callers must handle thread interruption.
 */
package com.talvolor.bliss.platform.storage.model;

import com.talvolor.bliss.client.MusicLibrary;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.FileSystemObserverProvider;
import com.talvolor.bliss.platform.storage.FlowableStorageNotificationBusNotifiable;
import com.talvolor.bliss.platform.storage.StorageNode;

import io.reactivex.rxjava3.core.Flowable;

import java.util.Collection;
import java.util.List;

@SuppressWarnings("unused")
public interface StorageBus {
  Flowable<FlowableStorageNotificationBusNotifiable.StorageNodeEvents> start();

  Flowable<List<StorageNode>> rescan(boolean resetCache) throws InterruptedException;
  /**
   * Rescans only the given nodes, rather than choosing what to rescan from a cache-reset flag.
   */
  Flowable<List<StorageNode>> rescan(Iterable<? extends StorageNode> storageNodes) throws InterruptedException;

  Iterable<? extends StorageNode> findChildren(StorageNode node) throws InterruptedException;

  void shutdown() throws InterruptedException;

  StorageBus restartForFilesystem(FileSystemObserverProvider fileSystemObserverProvider, TaggedModel taggedModel);
  void stopFsObservers();

  StorageNotificationBus getStorageNotificationBus();
  boolean supportsFilesystemEvents();
  Collection<MusicLibrary> getMusicLibraries();
}
