/*
 * Abstract Album base that holds a required name and artists; tracks, disc number, genre, year and
 * setTracks come from subclasses. Equality and hashing use the name and the artists as a set, so
 * artist order and duplicates are ignored, and so are tracks. Storage nodes are derived from the
 * tracks on every call. The track-changing methods copy the current track list, edit the copy, and
 * return the result of setTracks.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumIdentifier;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeCommand;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.util.Option;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public abstract class BaseAlbum implements Album {

  private static final Logger LOG = Logger.getLogger(BaseAlbum.class);

  private final String name;
  /**
   * Stored as given, without copying. Only the serialization proxy takes its own copy.
   */
  private final Iterable<? extends Artist> artists;

  protected BaseAlbum(String name, Iterable<? extends Artist> artists) {
    if ( name == null ) {
      throw new IllegalArgumentException("An album must have a name");
    }
    if ( artists == null ) {
      throw new IllegalArgumentException("An album must have an artist");
    }
    this.name = name;
    this.artists = artists;
  }

  @Override
  public final boolean equals(Object obj) {
    // The instanceof test lets two different BaseAlbum subclasses compare equal when their name
    // and artist set match.
    if (!(obj instanceof BaseAlbum)) {
      return false;
    }
    BaseAlbum compare = (BaseAlbum) obj;

    return new EqualsBuilder()
        .append(this.name, compare.name)
        .append(ImmutableSet.copyOf(artists), ImmutableSet.copyOf(compare.artists))
        .isEquals()
        ;
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
        .append(name)
        .append(ImmutableSet.copyOf(artists))
        .toHashCode()
        ;
  }

  /**
   * Carries the name and an immutable copy of the artists for serialization, so the proxy does not
   * share the iterable it was built from.
   */
  protected static class BaseAlbumSerializationProxy implements Serializable {

    protected final String name;

    protected final Iterable<? extends Artist> artists;

    BaseAlbumSerializationProxy(String name, Iterable<? extends Artist> artists) {
      this.name = name;
      this.artists = ImmutableList.copyOf(artists);
    }

  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Iterable<? extends Artist> getArtists() {
    return artists;
  }

  @Override
  public Collection<? extends StorageNode> getStorageNodes() {
    // Recomputed from the tracks on each call. The hash set collapses a node shared by several
    // tracks into one entry and loses track order.
    return storageNodesForTracks(getTracks());
  }

  protected static Collection<StorageNode> storageNodesForTracks(Collection<? extends Track> tracks) {

    Collection<StorageNode> nodes = Sets.newHashSet();
    for ( Track track : tracks ) {
      nodes.addAll(track.getStorageNodes());
    }
    return nodes;
  }

  @Override
  public String toString() {
    // With a disc number present, the output looks like "[Sub] Name by A,B", then a "Disc: 1" line
    // and a "Tracks:" line, then one tab-indented line per track. The disc line is omitted when no
    // disc number is set.
    StringBuffer bufToString =
        new StringBuffer(
            "[" + getClass().getSimpleName() + "]" + " " +
                getName() +
                (getArtists() != null ? " by " + Joiner.on(",").join(getArtists()) : "") +
                getDiscNumber().map(new Option.Function<String, String>() {
                  @Override
                  public String run(String contained) {
                    return "\n\tDisc: " + contained;
                  }
                }).getOrElse("") +
                "\n\tTracks:\n");
    for (Track track : getTracks()) {
      bufToString.append("\t\t" + track + "\n");
    }
    return bufToString.toString();
  }

  public void executeOnStorageNodes(StorageNodeCommand storageNodeCommand) {
    executeOnStorageNodes(storageNodeCommand, getStorageNodes());
  }

  protected static void executeOnStorageNodes(StorageNodeCommand storageNodeCommand,
                                              Collection<? extends StorageNode> storageNodes) {
    for ( StorageNode storageNode : storageNodes ) {
      storageNodeCommand.execute(storageNode);
    }
  }

  /**
   * Defaults to none; a subclass that knows a leadout offset or an identifier must override these
   * methods.
   */
  public Option<Long> getCdLeadoutTrackOffset() {
    return Option.none();
  }

  public Option<AlbumIdentifier> getIdentifier(AlbumIdentifier.Type type) {
    return Option.none();
  }

  @Override
  public Album movedTrack(StorageNode from, final StorageNode to) {
    Collection<Track> existingTracks = getTracks();
    // Matches the first track that has nodes and whose nodes all equal from.
    Track track = Iterables.find(existingTracks, new Predicate<Track>() {
      @Override
      public boolean apply(Track existingTrack) {
        return !Iterables.isEmpty(existingTrack.getStorageNodes())
            && Iterables.all(existingTrack.getStorageNodes(), Predicates.equalTo(from));
      }
    }, null);

    // The matched track is removed and a new lazy track on the destination node is appended, so a
    // moved track ends up last in the list.
    if (track != null) {
      List<Track> newTracks = Lists.newArrayList(existingTracks);

      String name = null;
      try {
        // The name is read from to only when the track has no name of its own.
        name = Iterables.getFirst(track.getName(), null);
        if (name == null) {
          name = to.getProperty(CommonTags.TRACK_NAME);
        }
      } catch (IOException e) {
        // A failed read of the name from the destination falls back to a fixed placeholder rather
        // than failing the move.
        name = "Unknown-afterIOException";

      } catch (UnsupportedPropertyRetrievalException e) {
        // An unsupported TRACK_NAME property is rethrown unchecked, so the move fails instead of
        // recording a track.
        throw Throwables.propagate(e);
      }

      Track trackImpl = new LazyLoadTrack(name).in(to);
      if (!newTracks.remove(track)) {
        LOG.warn("Failed to remove " + track + " from " + toString());
      }
      if (!newTracks.add(trackImpl)) {
        LOG.warn("Failed to add " + track + " to " + toString());
      }
      return setTracks(newTracks);

    } else {
      LOG.warn("Asked to record move of track " + from.getLibraryRelativePath().getPath() + " to " +
          to.getLibraryRelativePath().getPath() + " but could not find the origin");
      // When no track matches from, this same album is returned unchanged, apart from the warning.
      return this;
    }
  }

  @Override
  public Album addedTrack(StorageNode newNode) {
    // Falls back to "Unknown" when the tag is null, cannot be read, or is unsupported; the new
    // track is always appended at the end.
    String trackName = null;
    try {
      trackName = newNode.getProperty(CommonTags.TRACK_NAME);
      trackName = trackName != null ? trackName : "Unknown";

    } catch (IOException e) {
      LOG.warn("Failed to find name when looking inside new node. Will use unknown", e);
      trackName = "Unknown";
    } catch (UnsupportedPropertyRetrievalException e) {
      LOG.warn("Failed to find name when looking inside new node. Will use unknown", e);
      trackName = "Unknown";
    }

    List<Track> newTracks = Lists.newArrayList(getTracks());
    Track trackImpl = new LazyLoadTrack(trackName).in(newNode);
    newTracks.add(trackImpl);

    return setTracks(newTracks);
  }

  public Album addTrack(Track track) {
    List<Track> newTracks = Lists.newArrayList(getTracks());
    newTracks.add(track);
    return setTracks(newTracks);
  }

  /**
   * Album-level tags are answered from the album's own fields. Any other tag collects that tag's
   * values from every track, with duplicates removed by ImmutableSet.
   */
  public Iterable<String> getProperties(Tag tag) {
    if (tag.equals(CommonTags.ALBUM_NAME)) {
      return ImmutableList.of(getName());
    } else if (tag.equals(CommonTags.ARTIST)) {
      return Iterables.transform(getArtists(), ArtistFunctions.NAME);
    } else if (tag.equals(CommonTags.DISC_NUMBER)) {
      return getDiscNumber();
    } else if (tag.equals(CommonTags.GENRE)) {
      return getGenre();
    } else if (tag.equals(CommonTags.YEAR)) {
      return getYear();
    } else {
      return ImmutableSet.copyOf(Iterables.concat(Iterables.transform(getTracks(), TrackFunctions.properties(tag))));
    }
  }

  @Override
  public Album setStorageNodes(Iterable<? extends StorageNode> sns) {
    // Replaces the whole track list with tracks built from the given nodes through
    // Tracks.forStorageNodes.
    return
        setTracks(Tracks.forStorageNodes(sns));
  }

}
