/*
 * Extends the read-only MusicModel with the operations that change it: recording updated or
 * deleted albums, locking notifications per album, clearing, setting or refreshing an album's
 * compliancy, and bracketing interruptions with interruptBegin and interruptEnd. It also adds
 * lookups for an album, all album ids and the album that owns a storage node.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.util.Option;

import java.util.Set;

public interface WriteableMusicModel extends MusicModel {
    void albumUpdated(Album album) throws MusicModelException;
    void albumDeleted(Iterable<? extends Album> albums);
    void lockNotifications(Album lockedAlbum);
    void unlockNotifications(Album unlockedAlbum);
    void clear();
    Compliancy<Album> updateCompliancy(Album album, Compliance<?> compliance);
    void updateAlbum(Album album) throws MusicModelException;
    void submitToListeners(Album album) throws MusicModelException;
    Album lookupAlbum(Album potentiallyOutOfDateAlbum);
    void updateAlbumCompliancyIfItStillExists(Album album, ComplianceExecution executionRecord);
    Set<Long> allAlbumIds();
    Option<Compliancy<Album>> getAlbumForStorageNode(StorageNode storageNode);
    void interruptBegin();
    void interruptEnd();
}
