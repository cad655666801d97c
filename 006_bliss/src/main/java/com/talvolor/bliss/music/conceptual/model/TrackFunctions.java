/*
 * Guava functions that build Tracks from storage nodes and read a track's values for one tag.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Function;
import com.google.common.base.Throwables;

import java.io.IOException;

public class TrackFunctions {

    public static final Function<StorageNode, Track> FROM_STORAGE_NODE = new Function<StorageNode, Track>() {
        public Track apply(StorageNode storageNode) {
            try {
                // The IOException is rethrown unchecked through Throwables.propagate, because
                // Function.apply cannot declare it.
                return Tracks.fromStorageNode(storageNode);
            } catch (IOException e) {
                throw Throwables.propagate(e);
            }
        }
    };

    public static Function<? super Track, Iterable<String>> properties(final Tag tag) {
        // The tag is captured once, and each apply reads that tag from the given track.
        return new Function<Track, Iterable<String>>() {
            @Override
            public Iterable<String> apply(Track track) {
                return track.getProperties(tag);
            }
        };
    }
}
