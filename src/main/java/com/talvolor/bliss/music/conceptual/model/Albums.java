/*
 * Static helpers that build Album objects from tagged album data and storage nodes through
 * AlbumBuilder, plus small utilities over existing albums. The infer path makes one lazy track for
 * each conceptual track, then adds a track for each existing storage node that no conceptual track
 * covers. It then picks artists through a deduction strategy with two fallbacks, fills in year,
 * genre and disc numbers, and builds lazily. literal takes a simpler route: it uses the first
 * album artist, or else the first artist, and keeps the tagged tracks as they are. Every build
 * overload ends in the one private builder call.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.tagged.AlbumArtistDeductionStrategy;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.TaggedFunctions;
import com.talvolor.bliss.music.tagged.TaggedTrack;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.model.StorageNodeFunctions;
import com.talvolor.google.base.OptionalFunctions;
import com.talvolor.google.base.OptionalPredicates;
import com.talvolor.google.collections.Orderings;
import com.talvolor.util.FileFunctions;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import io.vavr.control.Try;

import org.apache.log4j.Logger;

public class Albums {

  private static final Logger LOG = Logger.getLogger(Albums.class);

  /**
   * Sorts a copy of the album's tracks by ascending track number. A track whose number is absent,
   * or whose read fails with a logged IOException, is given Integer.MAX_VALUE so it sorts after
   * every numbered track.
   */
  public static Iterable<Track> getTracksOrdered(Album album) {
    return Ordering.from(new Comparator<Track>() {
      @Override
      public int compare(Track o1, Track o2) {
        Option<Integer> o1TrackNumberOption;
        try {
          o1TrackNumberOption = o1.getTrackNumber();
        } catch (IOException e) {
          LOG.error(e);
          o1TrackNumberOption = Option.none();
        }
        Option<Integer> o2TrackNumberOption;
        try {
          o2TrackNumberOption = o2.getTrackNumber();
        } catch (IOException e) {
          LOG.error(e);
          o2TrackNumberOption = Option.none();
        }
        int o1TrackNumber =
            o1TrackNumberOption.populated() ?
                o1TrackNumberOption.get() :
                Integer.MAX_VALUE;
        int o2TrackNumber =
            o2TrackNumberOption.populated() ?
                o2TrackNumberOption.get() :
                Integer.MAX_VALUE;

        // Two missing numbers compare equal (MAX_VALUE - MAX_VALUE = 0). Track 3 against a missing
        // number gives 3 - MAX_VALUE, which is negative, so track 3 comes first.
        return o1TrackNumber - o2TrackNumber;
      }
    }).sortedCopy(album.getTracks());
  }

  /**
   * Leaves out the check in infer(TaggedAlbum), so an album whose reported nodes are all gone is
   * still built, with no extra tracks from missing nodes.
   */
  public static Album inferAllowNonExistantSns(TaggedAlbum taggedAlbum) throws MusicModelException {
    return infer(taggedAlbum, snsThatExist(taggedAlbum));
  }

  private static Collection<StorageNode> snsThatExist(TaggedAlbum taggedAlbum) {
    Collection<StorageNode> allStorageNodes = taggedAlbum.getAllStorageNodes();
    // Collections2.filter returns a view, so the EXISTS predicate is applied again each time the
    // result is iterated or sized.
    Collection<StorageNode> snsThatExist = Collections2.filter(allStorageNodes, StorageNodePredicates.EXISTS);
    return snsThatExist;
  }

  public static Album infer(TaggedAlbum taggedAlbum) throws MusicModelException {

    Collection<StorageNode> allStorageNodesThatExist = snsThatExist(taggedAlbum);

    // Throws only when nodes were reported and none of them exist. An album with no reported nodes
    // at all passes and is inferred from an empty collection.
    if (allStorageNodesThatExist.isEmpty() && !(taggedAlbum.getAllStorageNodes().isEmpty())) {
      throw new MusicModelException("Not creating album for " + taggedAlbum + " because none of the following reported storage nodes exist: " + taggedAlbum.getAllStorageNodes() );
    }

    return infer(taggedAlbum, allStorageNodesThatExist);
  }

  /**
   * Assembles tracks, artists, year, genre and disc numbers on one AlbumBuilder and returns a
   * lazily built album.
   */
  private static Album infer(TaggedAlbum taggedAlbum,
                             Iterable<StorageNode> snsThatExist) {
    AlbumBuilder albumBuilder = new AlbumBuilder().name(taggedAlbum.getName());

    Collection<TaggedTrack> allConceptualTracks = taggedAlbum.getAllConceptualTracks();
    if ( LOG.isDebugEnabled() ) LOG.debug("All existing conceptual tracks for " + taggedAlbum.getName() + ": " + allConceptualTracks);

    List<Track> tracks = Lists.newArrayList();
    for ( TaggedTrack taggedTrack : allConceptualTracks ) {
      // Each conceptual track is backed by only its first storage node. A track with no nodes
      // would make next() throw NoSuchElementException.
      tracks.add(new LazyLoadTrack(taggedTrack.getName(), taggedTrack.getStorageNodes().iterator().next()));
    }

    Collection<StorageNode> allStorageNodesForTaggedTracks = TaggedUtils.allStorageNodesFor(allConceptualTracks);
    // Existing nodes that belong to no conceptual track become extra tracks. This lazy view is
    // iterated three times: by the debug log, by the loop below, and in the populateOptional call.
    Iterable<StorageNode> tracksNotInAlbum = Iterables.filter(snsThatExist, Predicates.not(Predicates.in(allStorageNodesForTaggedTracks)));
    if ( LOG.isDebugEnabled() ) LOG.debug("Tracks not in album '" + taggedAlbum.getName() + "': " + tracksNotInAlbum);

    for ( StorageNode storageNode : tracksNotInAlbum ) {
      try {
        // Each extra node is named from its own TRACK_NAME tag.
        tracks.add(new LazyLoadTrack(storageNode.getProperty(CommonTags.TRACK_NAME), storageNode));

      } catch (IOException e) {
        LOG.warn("Failed to lookup track name when adding tracks to " + albumBuilder.getName(), e);
        // When the name lookup fails, the node still becomes a track, with a null name, so no
        // existing node is dropped from the album.
        tracks.add(new LazyLoadTrack(null, storageNode));

      } catch (UnsupportedPropertyRetrievalException e) {
        LOG.warn("Failed to lookup track name (because track name isn't supported) when adding tracks to " + albumBuilder.getName(), e);
        tracks.add(new LazyLoadTrack(null, storageNode));

      }
    }
    albumBuilder = albumBuilder.tracks(tracks);

    Iterable<? extends Artist> artistsToUse = null;

    // The strategy receives every track's ALBUM_ARTIST values, together with the track count and
    // the names of all track artists.
    final AlbumArtistDeductionStrategy artistDeductionStrategy =
        AlbumArtistDeductionStrategy
            .withAlbumArtists(Iterables.concat(Iterables.transform(tracks, TrackFunctions.properties(CommonTags.ALBUM_ARTIST))))
            .withTrackArtists(tracks.size(), Iterables.transform(Iterables.concat(Iterables.transform(tracks, TrackFunctions.TRACK_ARTISTS)), ArtistFunctions.NAME));

    Iterable<String> deduced = artistDeductionStrategy.deduce();
    if (Iterables.isEmpty(deduced)) {
      // When nothing is deduced, tagged artists are ordered by tag: ALBUM_ARTIST first, ARTIST
      // next, other tags last, with ties broken by name. For example, album artist "Zed" sorts
      // before artist "Abe", and "Zed" becomes the album's only artist.
      Collection<TaggedArtist> sortedByNameArtists = Orderings.explicitOtherValuesLast(ImmutableList.of(CommonTags.ALBUM_ARTIST, CommonTags.ARTIST))
          .onResultOf(TaggedFunctions.<TaggedArtist>tag())
          .compound(Ordering.natural().onResultOf(TaggedFunctions.<TaggedArtist>artistName()))
          .sortedCopy(taggedAlbum.getArtists());

      if (!sortedByNameArtists.isEmpty()) {
        LOG.warn("Choosing the first artist (" + sortedByNameArtists.iterator().next().getName() + ") in the list: " + sortedByNameArtists + " from " + snsThatExist + " after no album artists could be deduced from " + taggedAlbum + ", may cause correlation problems later");
        artistsToUse = ImmutableList.of(new ArtistImpl(sortedByNameArtists.iterator().next().getName()));
      } else {
        // When there are no tagged artists at all, the album's own deduced artist is used. If that
        // is null, the album gets an empty artist list.
        TaggedArtist deduceArtist = taggedAlbum.deduceArtist();
        artistsToUse = deduceArtist != null ? ImmutableList.of(new ArtistImpl(deduceArtist.getName())) : ImmutableList.<Artist>of();

        LOG.warn("Couldn't work out artist to use for " + taggedAlbum);
      }

    } else {
      artistsToUse = ImmutableList.copyOf(Iterables.transform(deduced, new Function<String, Artist>() {
        @Override
        public Artist apply(String artistName) {
          return new ArtistImpl(artistName);
        }
      }));
    }
    albumBuilder = albumBuilder.artists(artistsToUse);

    // ImmutableSet removes duplicate year and genre names and keeps them in first-seen order.
    Collection<String> years = ImmutableSet.copyOf(Collections2.transform(taggedAlbum.getYear(), TaggedUtils.TaggedName.INSTANCE));
    Collection<String> genre = ImmutableSet.copyOf(Collections2.transform(taggedAlbum.getGenre(), TaggedUtils.TaggedName.INSTANCE));
    albumBuilder = albumBuilder
        .year(years)
        .genre(genre)
    ;

    // Disc numbers are read from the nodes of every conceptual track and from the extra nodes,
    // copied into one list.
    albumBuilder = populateOptional(albumBuilder, ImmutableList.copyOf(Iterables.concat(allStorageNodesForTaggedTracks, tracksNotInAlbum)));
    return albumBuilder.buildLazy();
  }

  private static AlbumBuilder populateOptional(AlbumBuilder album, Collection<StorageNode> sources) {
    // The disc number is set first and the maximum disc number second; neither step reads what the
    // other wrote.
    return populateMaxDiscNumber(populateDiscNumber(album, sources), sources);
  }

  protected static AlbumBuilder populateDiscNumber(
      AlbumBuilder albumBuilder,
      Collection<StorageNode> sources) {
    // Reads the optional DISC_NUMBER of each source and keeps only the values that are present and
    // not null.
    Iterable<String> allDiscNumbers =
        Iterables.transform(
            Iterables.filter(
                Iterables.filter(
                    Iterables.transform(
                        sources,
                        StorageNodeFunctions.optionalProperty(CommonTags.DISC_NUMBER)),
                    OptionalPredicates.IS_PRESENT),
                Predicates.notNull()),
                OptionalFunctions.get());

    Set<String> diskNumbers = ImmutableSet.copyOf(allDiscNumbers);
    // Two nodes tagged "1" collapse to {"1"}, so the disc number becomes "1". Nodes tagged "1" and
    // "2" only log a warning and set nothing. When no node has a tag, the number is parsed from
    // the album name instead.
    if (diskNumbers.size() == 1) {
      albumBuilder = albumBuilder.discNumber(Optional.of(diskNumbers.iterator().next()));

    } else if (diskNumbers.size() > 1) {
      LOG.warn("When looking for disk number for " + albumBuilder.getName() + " found more than one: " + diskNumbers);

    } else {
      String albumName = albumBuilder.getName();
      Option<Integer> discNumber =
          DiscNumberArtifactParsers.albumNameParser().getDiskNumber(albumName);
      if (discNumber.populated()) {
        albumBuilder = albumBuilder.discNumber(Optional.of(discNumber.get().toString()));
      }
    }
    return albumBuilder;
  }

  /**
   * The maximum disc number is taken only from the album name parser, and is set only when that
   * parser finds one.
   */
  protected static AlbumBuilder populateMaxDiscNumber(
      AlbumBuilder albumBuilder,
      Collection<StorageNode> sources) {

    String albumName = albumBuilder.getName();
    Option<Integer> maxDiscNumber =
        DiscNumberArtifactParsers.albumNameParser().getMaxDiskNumber(albumName);

    if (maxDiscNumber.populated()) {
      albumBuilder = albumBuilder.discMaxNumber(Optional.of(maxDiscNumber.get().toString()));
    }
    return albumBuilder;
  }

  /**
   * Wraps the checked MusicModelException, including the no-existing-nodes case, in an unchecked
   * RuntimeException.
   */
  public static Album inferQuietly(TaggedAlbum testAlbum) {
    try {
      return infer(testAlbum);
    } catch (MusicModelException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Prefers album artists, falls back to plain artists, and throws when both are empty. Only the
   * first artist is kept, and disc numbers are read from the tagged album's own storage nodes.
   */
  public static Album literal(TaggedAlbum taggedAlbum) throws MusicModelException {

    Collection<TaggedArtist> artists = taggedAlbum.getAlbumArtists();
    if ( artists.isEmpty() ) {
      artists = taggedAlbum.getArtists();
    }

    if ( artists.isEmpty() ) {
      throw new MusicModelException("Couldn't work out artist to use for " + taggedAlbum );
    }

    TaggedArtist firstArtist = artists.iterator().next();
    AlbumBuilder albumBuilder = new AlbumBuilder()
        .name(taggedAlbum.getName())
        .artists(ImmutableList.<Artist>of(new ArtistImpl(firstArtist.getName())))
        .tracks(Iterables.transform(taggedAlbum.getTracks(), Tracks.FOR_TAGGED));
    albumBuilder = populateOptional(albumBuilder, taggedAlbum.getStorageNodes());
    return albumBuilder.buildLazy();
  }

  /**
   * Each public build overload wraps its single artist or array in an ImmutableList, or supplies
   * an empty track list, and delegates to the private build.
   */
  public static Album build(String albumName, Artist artistImpl, Track... createTracks) {
    return build(albumName, ImmutableList.of(artistImpl), ImmutableList.copyOf(createTracks));
  }

  private static Album build(String albumName, Iterable<? extends Artist> artists, Iterable<? extends Track> tracks) {
    return new AlbumBuilder()
        .name(albumName)
        .artists(artists)
        .tracks(tracks)
        .buildLazy()
        ;
  }

  public static Album build(String albumName, Artist artistImpl, Iterable<? extends Track> createTracks) {
    return build(albumName, ImmutableList.of(artistImpl), createTracks);
  }

  public static Album build(String albumName, Artist artist) {
    return build(albumName, artist, ImmutableList.<Track>of());
  }

  public static Album build(String albumName, Iterable<? extends Artist> artists) {
    return build(albumName, artists, ImmutableList.<Track>of());
  }

  /**
   * A lazy view that maps each storage node to its library path and then to a Path. Nodes sharing
   * a library each contribute an entry, so duplicates remain.
   */
  public static Iterable<Path> getMusicLibraryRoots(Album album) {
    Iterable<File> libraryPaths =
        Iterables.transform(
            album.getStorageNodes(),
            StorageNodeFunctions.GET_LIBRARY_PATH);
    Iterable<Path> musicLibraryRoots =
        Iterables.transform(
            libraryPaths,
            FileFunctions.TO_PATH);
    return musicLibraryRoots;
  }

  public static Album removeStorageNodes(Album album,
                                         Iterable<StorageNode> storageNodesToRemove) {
    Collection<? extends StorageNode> sns = album.getStorageNodes();
    // Each node is checked with a linear Iterables.contains scan. Collecting into a Set drops the
    // original order, and the returned album is whatever setStorageNodes builds from the remaining
    // nodes.
    Set<? extends StorageNode> newSns = sns.stream().filter(sn -> !Iterables.contains(storageNodesToRemove, sn)).collect(Collectors.toSet());
    Album newAlbum = album.setStorageNodes(newSns);

    return newAlbum;
  }

  /**
   * The album's name with each track's name and the properties of its storage nodes. A node whose
   * properties can't be read is left out.
   */
  public static String toStringDeep(final Album album) {
    // For each track, the string form of its name is followed directly by its nodes' properties,
    // in brackets and separated by commas. A failed Try yields an empty stream, which flatMap
    // skips.
    return MoreObjects.toStringHelper(album)
      .addValue(album.getName())
      .add("tracks", album.getTracks().stream()
        .map(track -> track.getName() + track.getStorageNodes().stream()
          .flatMap(sn -> Try.of(() -> sn.getProperties()).map(Object::toString).toJavaStream())
          .collect(Collectors.joining(", ", "[", "]")))
        .collect(Collectors.joining(", ")))
      .toString();
  }
}
