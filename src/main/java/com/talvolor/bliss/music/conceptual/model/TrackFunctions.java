/*
 * Reusable Guava Function objects for use with transforms, each wrapping a single Track or
 * StorageNode accessor. Accessors that declare IOException are wrapped with Throwables.propagate,
 * so callers iterating a transformed collection see an unchecked RuntimeException instead.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;

public class TrackFunctions {

    /**
     * Delegates to Tracks.fromStorageNode, yielding a lazy-loading track for an existing node and
     * a name-less track holding only the node otherwise.
     */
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
     * Yields none for a track without a number; an IOException from reading the number is rethrown
     * unchecked.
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
     * The tag is captured when the function is built, and each track is asked for its values under
     * that tag.
     */
    public static Function<? super Track, Iterable<String>> properties(final Tag tag) {
        return new Function<Track, Iterable<String>>() {
            @Override
            public Iterable<String> apply(Track track) {
                return track.getProperties(tag);
            }
        };
    }

    /**
     * The same function as POSITION.
     */
    public static final Function<Track, Option<Integer>> NUMBER = POSITION;

    /**
     * Yields none when the track has no name.
     */
    public static final Function<Track, Option<String>> NAME = new Function<Track, Option<String>>() {
        @Override
        public Option<String> apply(Track track) {
            return track.getName();
        }
    };

    /**
     * The copy makes the result independent of later changes to the track's node collection;
     * ImmutableList.copyOf throws NullPointerException if any node is null.
     */
    public static final Function<Track, Iterable<StorageNode>> STORAGE_NODES = new Function<Track, Iterable<StorageNode>>() {
        @Override
        public Iterable<StorageNode> apply(Track track) {
            return ImmutableList.<StorageNode> copyOf(track.getStorageNodes());
        }
    };

    /**
     * Null for a track without storage nodes.
     */
    public static final Function<Track, StorageNode> FIRST_STORAGE_NODE = new Function<Track, StorageNode>() {
        @Override
        public StorageNode apply(Track track) {
            return Iterables.getFirst(track.getStorageNodes(), null);
        }
    };

    /**
     * Copies the artists into an immutable list; an IOException while reading them is rethrown
     * unchecked.
     */
    public static final Function<Track, Iterable<Artist>> TRACK_ARTISTS = new Function<Track, Iterable<Artist>>() {
        @Override
        public Iterable<Artist> apply(Track track) {
            try {
                return ImmutableList.<Artist> copyOf(track.getTrackArtist());
            } catch (IOException e) {
                throw Throwables.propagate(e);
            }
        }
    };

    /**
     * The track's number, or defaultNumber for a track without one.
     */
    public static Function<Track, Integer> numberOrDefault(final int defaultNumber) {
        return new Function<Track, Integer>() {
            @Override
            public Integer apply(Track track) {
                // Goes through POSITION, so a read failure surfaces as a RuntimeException; with
                // numberOrDefault(0), a track numbered 7 gives 7 and an unnumbered one gives 0.
                return POSITION.apply(track).getOrElse(defaultNumber);
            }
        };
    }
}
