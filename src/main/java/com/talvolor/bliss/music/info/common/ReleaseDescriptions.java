/*
 * Static factories that build a ReleaseDescription from an album, from a set of tracks, or from
 * storage nodes converted to tracks.
 */
package com.talvolor.bliss.music.info.common;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.Tracks;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.common.impl.ReleaseDescriptionImpl;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.io.IOException;

public class ReleaseDescriptions {

    public static ReleaseDescription justAlbum(final Album album) {
        return new ReleaseDescriptionImpl(album);
    }


    /**
     * The constructor copies the tracks, so later changes to the given iterable don't show in the
     * result.
     */
    public static ReleaseDescription forTracks(final Iterable<Track> tracks) {
        return new ReleaseDescriptionImpl(tracks);
    }


    public static ReleaseDescription forStorageNodes(final Iterable<StorageNode> storageNodes) {
        // The transform is a lazy view, but the constructor copies it, so every node is converted
        // here. An IOException from any node escapes as an unchecked exception and no description
        // is built.
        return new ReleaseDescriptionImpl(
                Iterables.transform(storageNodes, new Function<StorageNode, Track>() {
                    public Track apply(StorageNode storageNode) {
                        try {
                            return Tracks.fromStorageNode(storageNode);
                        } catch (IOException e) {
                            throw Throwables.propagate(e);
                        }
                    }
                }));
    }
}
