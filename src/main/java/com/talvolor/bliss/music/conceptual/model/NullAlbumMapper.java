/*
 * Album mapper that performs no work: each update method returns the shared NullAlbumUpdate,
 * moveAlbum hands back the album it was given with no executions, and the tag-index update reports
 * no albums. Nothing here touches the file system or the FileSystemAccess passed in, and none of
 * the declared StorageNodeStoreException or IOException is thrown.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.model.StorageNodeMovement;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.util.Tuple;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class NullAlbumMapper implements AlbumMapper {

    /**
     * Single instance; the private constructor below keeps other classes from creating more.
     */
    public static NullAlbumMapper INSTANCE = new NullAlbumMapper();

    private NullAlbumMapper() {
    }

    public AlbumUpdate setAlbumName(Album album, String name) throws StorageNodeStoreException {
        return NullAlbumUpdate.INSTANCE;
    }

    public AlbumUpdate setArtistName(Album album, String name) throws StorageNodeStoreException {
        return NullAlbumUpdate.INSTANCE;
    }

    public AlbumUpdate setAlbumYear(Album album, String year) throws StorageNodeStoreException {
        return NullAlbumUpdate.INSTANCE;
    }

    public AlbumUpdate setAlbumGenre(Album album, String genre) throws StorageNodeStoreException {
        return NullAlbumUpdate.INSTANCE;
    }

    public AlbumUpdate moveTrack(Album album, Track track, FileSystemAccess fileAccess, StorageNode targetSn) throws StorageNodeStoreException, IOException {
        return NullAlbumUpdate.INSTANCE;
    }

    public MoveAlbumResult moveAlbum(Album album, FileSystemAccess fileAccess, List<Tuple<StorageNode, StorageNode>> toMove) throws StorageNodeStoreException, IOException {
        // The result pairs NullAlbumUpdate with the unchanged album and an empty outcome list, so
        // toMove is ignored and no movement is reported as done or failed.
        return new MoveAlbumResult(
                NullAlbumUpdate.INSTANCE,
                new MovedAlbumResult(album, Collections.<Tuple<StorageNodeMovement, Execution>>emptyList())
        );
    }

    @Override
    public AlbumUpdate updated(Collection<? extends StorageNode> affected) {
        return NullAlbumUpdate.INSTANCE;
    }

    @Override
    public AlbumUpdate deleted(Collection<? extends StorageNode> affected) {
        return NullAlbumUpdate.INSTANCE;
    }

    public Tuple<Iterable<Album>, Iterable<Album>> updateAndDeleteFromTagIndex(Collection<? extends StorageNode> storageNodes, Collection<? extends StorageNode> separatedStorageNodes, Iterable<StorageNodeMovement> moveStorageNodes) {
        // Both the updated and the deleted side are empty immutable lists, whatever storage nodes
        // or movements are passed.
        return Tuple.create(
                ImmutableList.<Album> of(),
                ImmutableList.<Album> of()
        );
    }

}
