/*
 * Static helpers that group an album's storage nodes by their parent directory and build "album by
 * artists" strings for log messages.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.google.common.collect.ImmutableList;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumFunctions;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNodeFunctions;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;

public class ModelUtils {

    private ModelUtils() {
    }

    public static Multimap<StorageNode, StorageNode> getDirectoryToTrackMap(final Album album) {
        // Keys are parent nodes and values are the album's nodes under each; an album spread over
        // two directories yields two keys.
        return Multimaps.index(ImmutableList.<StorageNode> copyOf(album.getStorageNodes()), StorageNodeFunctions.GET_PARENT);
    }

    public static String getAlbumByArtistString(final Album album) {
        return AlbumFunctions.ALBUM_BY_ARTIST_STRING.apply(album);
    }

    public static String getAlbumByArtistString(final TaggedAlbum album) {
        final Collection<TaggedArtist> albumArtists = album.getAlbumArtists();
        final Collection<TaggedArtist> trackArtists = album.getArtists();
        // Album artists win when non-empty, then track artists, otherwise the name stands alone;
        // an album named X with no artists gives just "X".
        return album.getName() + (null != albumArtists && !albumArtists.isEmpty() ? " by " + albumArtists
            : (null != trackArtists && !trackArtists.isEmpty() ? " by " + trackArtists : ""));
    }
}
