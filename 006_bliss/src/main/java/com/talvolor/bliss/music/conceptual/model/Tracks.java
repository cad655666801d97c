/*
 * Builds Track objects from storage nodes, tagged tracks or bare names, and turns a track's
 * storage nodes into one path string. A node that exists becomes a lazily loaded track named from
 * the node's track-name property. A node that does not exist becomes an immutable track that
 * carries only the node. The constant functions plug into Guava transforms, as forStorageNodes
 * does with fromStorageNode.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.tagged.TaggedTrack;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.model.CommonTags;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNodeFunctions;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;

import org.apache.log4j.Logger;

public class Tracks {

    private static final Logger LOG = Logger.getLogger(Tracks.class);

    /**
     * Copies a track into a LazyLoadTrack from its name, or "Unknown" when the name is absent, and
     * its first storage node. The track needs at least one node or next() throws.
     */
    public static final Function<? super Track, ? extends Track> CLONE = new Function<Track, Track>() {
        public Track apply(Track from) {
            return new LazyLoadTrack((String) from.getName().getOrElse("Unknown"), (StorageNode) from
                    .getStorageNodes().iterator().next());
        }
    };

    public static final Function<? super TaggedTrack, Track> FOR_TAGGED = new Function<TaggedTrack, Track>() {
        @Override
        public Track apply(TaggedTrack input) {
            return new LazyLoadTrack(input.getName(), (StorageNode) input.getStorageNodes().iterator().next());
        }
    };

    /**
     * The result is a lazy view. fromStorageNode runs again on every iteration, and its
     * IOException surfaces as an unchecked exception at that point rather than here.
     */
    public static Iterable<Track> forStorageNodes(Iterable<? extends StorageNode> sns) {
        return Iterables.transform(sns, new Function<StorageNode, Track>() {
            public Track apply(StorageNode node) {
                try {
                    return fromStorageNode(node);
                } catch (IOException e) {
                    throw Throwables.propagate(e);
                }
            }
        });
    }

    /**
     * Joins library-relative paths with commas, e.g. nodes at a/x.mp3 and b/y.mp3 give
     * "a/x.mp3,b/y.mp3". A track with no nodes gives an empty string.
     */
    public static String filePath(Track t) {
        return Joiner.on(",").join(Iterables.transform(t.getStorageNodes(), StorageNodeFunctions.GET_LIBRARY_RELATIVE_PATH));
    }

    public static Track fromStorageNode(StorageNode sn) throws IOException {
        try {
            if (sn.exists()) {
                return new LazyLoadTrack(sn.getProperty(CommonTags.TRACK_NAME), sn);
            } else {
                return new ImmutableTrack().setStorageNodes(ImmutableList.of(sn));
            }
        } catch (UnsupportedPropertyRetrievalException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * The in-memory node is tagged through the platform.storage CommonTags, not the model
     * CommonTags imported above, and holds the name as its track-name property.
     */
    public static Track build(String name) {
        return new ImmutableTrack().setName(name).setStorageNodes(ImmutableList.<StorageNode>of(new MutablePropertyStorageNode("/", "sn").cloneAndSetProperty(com.talvolor.bliss.platform.storage.CommonTags.TRACK_NAME, name)));
    }

    public static Track build(String name, StorageNode sn) {
        return new LazyLoadTrack(name, sn);
    }

}
