package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Throwables;

import java.io.IOException;

/**
 * Guava functions over tracks. A checked IOException is rethrown unchecked through
 * Throwables.propagate.
 */
public class TrackFunctions {

    public static final Function<StorageNode, Track> FROM_STORAGE_NODE = new Function<StorageNode, Track>() {
        @Override
        public Track apply(StorageNode storageNode) {
            try {
                return Tracks.fromStorageNode(storageNode);
            } catch (IOException e) {
                throw Throwables.propagate(e);
            }
        }
    };
    /**
     * The result is none when the track carries no number.
     */
    public static final Function<Track, Option<Integer>> POSITION = new Function<Track, Option<Integer>>() {
        @Override
        public Option<Integer> apply(Track track) {
            try {
                return track.getTrackNumber();
            } catch (IOException e) {
                throw Throwables.propagate(e);
            }
        }
    };

    /**
     * Captures the tag, so each call builds a function bound to one tag.
     */
    public static Function<? super Track, Iterable<String>> properties(final Tag tag) {
        return new Function<Track, Iterable<String>>() {
            @Override
            public Iterable<String> apply(Track track) {
                return track.getProperties(tag);
            }
        };
    }
}
