/*
 * Static helpers over albums: one groups an album's storage nodes by their parent directory, and
 * two build a "name by artists" label.
 */
package com.talvolor.bliss.music.conceptual.model;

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

  public static Multimap<StorageNode, StorageNode> getDirectoryToTrackMap(
      final Album album) {
    // Multimaps.index yields an immutable multimap with each node listed under its parent, and it
    // throws if any parent is null.
    return Multimaps.index(album.getStorageNodes(), StorageNodeFunctions.GET_PARENT);
  }

  public static String getAlbumByArtistString(final Album album) {
    return AlbumFunctions.ALBUM_BY_ARTIST_STRING.apply(album);
  }

  public static String getAlbumByArtistString(final TaggedAlbum album) {
    final Collection<TaggedArtist> albumArtists = album.getAlbumArtists();
    final Collection<TaggedArtist> trackArtists = album.getArtists();
    // Album artists are preferred; track artists are used only when album artists are null or
    // empty, and with neither the label is just the name.
    return album.getName()
        + (albumArtists != null && !albumArtists.isEmpty() ? " by "
            + albumArtists : trackArtists != null && !trackArtists.isEmpty() ? " by "
            + trackArtists
            : "");
  }
}
