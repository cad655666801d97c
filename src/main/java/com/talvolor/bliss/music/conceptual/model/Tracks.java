/*
 * Static helpers that create, copy and order Track objects. fromStorageNode is the shared entry
 * point: a node that exists becomes a LazyLoadTrack named from its TRACK_NAME property, and a
 * missing node becomes an ImmutableTrack holding just that node. The build methods create tracks
 * from a name, optionally with a position and duration, backed by an in-memory
 * MutablePropertyStorageNode. ORDERED_BY_POSITION sorts tracks by number, and filePath joins their
 * node paths.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.tagged.TaggedTrack;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNodeFunctions;
import com.talvolor.util.Options;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import io.vavr.control.Try;

import java.io.IOException;

import org.apache.log4j.Logger;

public class Tracks {
    private static final Logger LOG = Logger.getLogger(Tracks.class);

    /**
     * Keeps only the first storage node and names the copy Unknown when the track has none; a
     * track with no nodes makes next throw NoSuchElementException.
     */
    public static final Function<? super Track, ? extends Track> CLONE = new Function<Track, Track>() {
        @Override
        public Track apply(Track track) {
            return new LazyLoadTrack(track.getName().getOrElse("Unknown"), track.getStorageNodes().iterator().next());
        }
    };

    public static final Function<? super TaggedTrack, Track> FOR_TAGGED = new Function<TaggedTrack, Track>() {
        @Override
        public Track apply(TaggedTrack taggedTrack) {
            // Same as CLONE but takes the tagged name as given and the first of its nodes, failing
            // the same way when there are none.
            return new LazyLoadTrack(taggedTrack.getName(), taggedTrack.getStorageNodes().iterator().next());
        }
    };

    public static Iterable<Track> forStorageNodes(Iterable<? extends StorageNode> sns) {
        // A lazy view: fromStorageNode runs again on every iteration, and an IOException surfaces
        // as a RuntimeException at that moment.
        return Iterables.transform(sns, new Function<StorageNode, Track>() {
            @Override
            public Track apply(StorageNode storageNode) {
                try {
                    return Tracks.fromStorageNode(storageNode);
                } catch (IOException e) {
                    throw Throwables.propagate(e);
                }
            }
        });
    }

    /**
     * Tracks without a number sort after numbered ones. If reading a number fails, the error is
     * logged and tracks whose number cannot be read sort after those whose number can.
     */
    public static Ordering<Track> ORDERED_BY_POSITION = new Ordering<Track>() {
        public int compare(Track left, Track right) {
            try {
                return Options.<Integer>noneLastComparator().compare(left.getTrackNumber(), right.getTrackNumber());
            } catch (IOException e) {
                LOG.error("Failed to find track number to compare", e);
                // Fallback reads both numbers again: left readable and right failing gives
                // Boolean.compare(false, true) = -1, so the readable track comes first, and two
                // failures compare equal.
                return Boolean.compare(Try.of(() -> left.getTrackNumber()).isFailure(), Try.of(() -> right.getTrackNumber()).isFailure());
            }
        }
    };

    public static String filePath(Track track) {
        // Joins the nodes' library-relative paths with commas, so nodes a/1.mp3 and a/2.mp3 give
        // a/1.mp3,a/2.mp3, and a track without nodes gives an empty string.
        return Joiner.on(",").join(Iterables.transform(track.getStorageNodes(), StorageNodeFunctions.GET_LIBRARY_RELATIVE_PATH));
    }


    public static Track fromStorageNode(StorageNode sn) throws IOException {
        try {
            // Only an existing node is asked for its name property;
            // UnsupportedPropertyRetrievalException from that read is rethrown through
            // Throwables.propagate.
            if (sn.exists()) {
                return new LazyLoadTrack(sn.getProperty(CommonTags.TRACK_NAME), sn);
            } else {
                return new ImmutableTrack().setStorageNodes(ImmutableList.of(sn));
            }
        } catch (UnsupportedPropertyRetrievalException e) {
            throw Throwables.propagate(e);
        }
    }

    public static Track build(String s) {
        // The name is set both on the track and as the TRACK_NAME property of a node at / called
        // sn, so either source yields it.
        return new ImmutableTrack().setName(s)
                .setStorageNodes(
                        ImmutableList.of(
                                new MutablePropertyStorageNode("/", "sn").cloneAndSetProperty(CommonTags.TRACK_NAME, s)
                        )
                );
    }
    public static Track build(String s, int position, long duration) {
        // The position is stored as the track number and as its decimal string under TRACK_NUMBER,
        // so position 3 becomes the property value 3.
        return new ImmutableTrack().setName(s).setTrackNumber(position).setDuration(duration)
                .setStorageNodes(
                        ImmutableList.of(
                                new MutablePropertyStorageNode("/", "sn").cloneAndSetProperty(CommonTags.TRACK_NAME, s).
                                        cloneAndSetProperty(CommonTags.TRACK_NUMBER, "" + position)
                        )
                );
    }

    public static Track build(String trackName, StorageNode sn) {
        // Unlike fromStorageNode, this neither checks that the node exists nor reads its name.
        return new LazyLoadTrack(trackName, sn);
    }

}
