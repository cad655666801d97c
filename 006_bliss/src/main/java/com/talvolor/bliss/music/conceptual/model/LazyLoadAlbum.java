/*
 * An immutable-style album whose tracks, years, genres, disc numbers and track artists are read on
 * demand from an AlbumLoader and cached per instance. Each getter loads its value through the
 * loader on first call and keeps it in a Guava Optional field, where absent means not yet loaded.
 * The setters never change the receiver; they build a new instance sharing the loader and copy the
 * cached fields across. Java serialisation goes through a proxy that carries the name, artists,
 * cover art and any loaded scalar values, so tracks are fetched again from the loader after
 * deserialising.
 */
package com.talvolor.bliss.music.conceptual.model;

import static com.talvolor.bliss.model.TrackFunctions.numberOrDefault;
import static com.talvolor.bliss.music.conceptual.model.AlbumLoaders.fromTracks;
import static com.talvolor.bliss.music.conceptual.model.ArtistFunctions.FOR_STRING;
import static com.talvolor.bliss.music.conceptual.model.ArtistFunctions.NAME;
import static com.talvolor.bliss.music.conceptual.model.DiscNumberArtifactParsers.albumNameParser;
import static com.talvolor.bliss.platform.storage.model.CommonTags.ALBUM_ARTIST;
import static com.talvolor.bliss.platform.storage.model.CommonTags.ALBUM_NAME;
import static com.talvolor.bliss.platform.storage.model.CommonTags.ARTIST;
import static com.talvolor.bliss.platform.storage.model.CommonTags.DISC_NUMBER;
import static com.talvolor.bliss.platform.storage.model.CommonTags.GENRE;
import static com.talvolor.bliss.platform.storage.model.CommonTags.YEAR;
import static com.talvolor.google.collections.StringPredicates.nonBlankString;
import static com.talvolor.util.Option.none;
import static com.talvolor.util.Option.some;
import static com.talvolor.util.Options.forGuava;
import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.of;
import static com.google.common.collect.Iterables.transform;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Option;
import com.talvolor.util.Option.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;

public class LazyLoadAlbum extends BaseAlbum implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = Logger.getLogger(LazyLoadAlbum.class);
  private final AlbumLoader loader;
  /**
   * Stays absent until getTracks first runs or a setter or clone supplies tracks; once present it
   * is reused without asking the loader again.
   */
  private Optional<? extends Iterable<? extends Track>> tracks = absent();
  private Option<CoverArtLocation> coverArt = Option.none();
  private Optional<? extends Collection<String>> years = absent();
  private Optional<? extends Collection<String>> genres = absent();
  /**
   * Nested Optional: outer absent means the disc number has not been looked up yet, while outer
   * present with inner absent records a finished lookup that found nothing, so the lookup is not
   * repeated.
   */
  private Optional<Optional<String>> discNumber = absent();
  private Optional<Optional<String>> discMaxNumber = absent();
  private Optional<? extends Collection<Artist>> trackArtists = absent();

  /**
   * The album name is the smallest ALBUM_NAME value by string order, so tags "abbey road" and
   * "Abbey Road" give "Abbey Road", because uppercase letters compare lower.
   */
  LazyLoadAlbum(final AlbumLoader loader) {
    this(chooseAlbumName(loader.load(ALBUM_NAME)), loader);
  }

  /**
   * Album artists are fetched from the loader immediately, unlike the other lazily cached fields.
   */
  LazyLoadAlbum(final String name, final AlbumLoader loader) {
    this(name, loader.loadArtists(), loader);
  }

  LazyLoadAlbum(final String name, final Iterable<? extends Artist> artists, final AlbumLoader loader) {
    super(name, artists);
    this.loader = loader;
  }

  /**
   * Only the serialisation proxy uses this constructor, because cover art cannot be set through
   * the others without making a copy.
   */
  private LazyLoadAlbum(final String name, final Iterable<? extends Artist> artists, final Option<CoverArtLocation> coverArt,
      final AlbumLoader loader) {
    super(name, artists);
    this.loader = loader;
    this.coverArt = coverArt;
  }

  /**
   * Swaps in the proxy when this album is written. Both the not-loaded and loaded-but-empty disc
   * states become null, so a deserialised album looks the disc number up again. Tracks are left
   * out and come back through the loader.
   */
  private Object writeReplace() throws ObjectStreamException {
    return new LazyLoadAlbumSerialisationProxy(getName(), getArtists(), coverArt, loader, years.orNull(), genres.orNull(),
        discNumber.or(Optional.<String> absent()).orNull(), discMaxNumber.or(Optional.<String> absent()).orNull(), trackArtists.orNull());
  }

  /**
   * Rejects a stream that holds this class directly, so the only way back in is through the
   * proxy's readResolve.
   */
  private void readObject(final ObjectInputStream stream) throws InvalidObjectException {
    throw new InvalidObjectException(LazyLoadAlbumSerialisationProxy.class.getSimpleName() + " required");
  }

  public static interface AlbumLoader {
    Iterable<String> load(Tag tag);

    Iterable<? extends StorageNode> getStorageNodes();

    Iterable<? extends Artist> loadArtists();

    Iterable<? extends Track> loadTracks();

    /**
     * Returns a loader that reflects the given tracks; setTracks relies on it so later tag lookups
     * see the new tracks.
     */
    AlbumLoader tracksChanged(Iterable<? extends Track> tracks);
  }

  /** Required so that serialisation can occur. */
  private static final class LazyLoadAlbumSerialisationProxy extends BaseAlbumSerializationProxy implements Serializable {
    private final AlbumLoader loader;
    private final Option<CoverArtLocation> coverArt;
    private final Collection<String> years;
    private final Collection<String> genres;
    private final String discNumber;
    private final String discMaxNumber;
    private final Collection<Artist> trackArtists;

    public LazyLoadAlbumSerialisationProxy(final String name, final Iterable<? extends Artist> artists,
        final Option<CoverArtLocation> coverArt, final AlbumLoader loader, Collection<String> years, Collection<String> genres,
        String discNumber, String discMaxNumber, Collection<Artist> trackArtists) {
      super(name, artists);
      this.loader = loader;
      this.coverArt = coverArt;
      this.years = years;
      this.genres = genres;
      this.discNumber = discNumber;
      this.discMaxNumber = discMaxNumber;
      this.trackArtists = trackArtists;
    }

    /**
     * Rebuilds the album and then applies each non-null value through its setter. Every setter
     * returns a fresh copy, so the result is reassigned each time. A null field means the value
     * was never loaded, and it stays lazy.
     */
    private Object readResolve() throws ObjectStreamException {
      LOG.debug("Deserialising: " + name + " by " + Joiner.on(",").skipNulls().join(artists) + " with loader " + loader);
      LazyLoadAlbum lazyLoadAlbum = new LazyLoadAlbum(name, artists, coverArt, loader);

      if (years != null) {
        lazyLoadAlbum = (LazyLoadAlbum) lazyLoadAlbum.setYears(years);
      }

      if (genres != null) {
        lazyLoadAlbum = (LazyLoadAlbum) lazyLoadAlbum.setGenres(genres);
      }

      if (discNumber != null) {
        lazyLoadAlbum = (LazyLoadAlbum) lazyLoadAlbum.setDiscNumber(discNumber);
      }

      if (discMaxNumber != null) {
        lazyLoadAlbum = (LazyLoadAlbum) lazyLoadAlbum.setDiscMaxNumber(discMaxNumber);
      }

      if (trackArtists != null) {
        lazyLoadAlbum = (LazyLoadAlbum) lazyLoadAlbum.setTrackArtists(trackArtists);
      }

      return lazyLoadAlbum;
    }
  }

  @Override
  public Collection<? extends StorageNode> getStorageNodes() {
    // Copies the loader's nodes into an immutable list on every call; nothing is cached.
    return ImmutableList.copyOf(loader.getStorageNodes());
  }

  private static String chooseAlbumName(final Iterable<String> names) {
    // Guava's min throws NoSuchElementException when the loader returns no names, so construction
    // from a loader needs at least one ALBUM_NAME value.
    return Ordering.usingToString().min(names);
  }

  @Override
  public Collection<Track> getTracks() {
    if (!tracks.isPresent()) {
      tracks = Optional.of(sortTracks(loader.loadTracks()));
    }

    // Returns a fresh immutable copy each time, so callers cannot change the cached track list.
    return ImmutableList.copyOf(tracks.get());
  }

  private static Iterable<? extends Track> sortTracks(final Iterable<? extends Track> tracks) {
    // Orders by the key numberOrDefault returns, with Integer.MAX_VALUE as the default, so tracks
    // with keys 3, default and 1 come out as 1, 3, default. sortedCopy is stable, so tracks with
    // equal keys keep the loader's order.
    return Ordering.natural().onResultOf(numberOrDefault(Integer.MAX_VALUE)).sortedCopy(ImmutableList.copyOf(tracks));
  }

  @Override
  public CoverArtLocation getCoverArt() {
    // Returns null, not an empty Option, when no cover art has been set.
    return this.coverArt.getOrElse((CoverArtLocation) null);
  }

  @Override
  public Collection<String> getYear() {
    if (!years.isPresent()) {
      years = Optional.of(getAllValues(YEAR));
    }
    return years.get();
  }

  @Override
  public Collection<String> getGenre() {
    if (!genres.isPresent()) {
      genres = Optional.of(getAllValues(GENRE));
    }
    return genres.get();
  }

  public Collection<Artist> getTrackArtists() {
    if (!trackArtists.isPresent()) {
      // Every distinct non-blank ARTIST tag value becomes an Artist through FOR_STRING; the set
      // then drops any duplicates the conversion produces.
      trackArtists = Optional.of(ImmutableSet.copyOf(Collections2.transform(getAllValues(ARTIST), FOR_STRING)));
    }
    return trackArtists.get();
  }

  @Override
  public Option<String> getDiscNumber() {
    if (!discNumber.isPresent()) {
      // Tags take priority. The album name is parsed only when the tracks do not agree on exactly
      // one disc number.
      final Option<String> discNumber = getCommonValue(DISC_NUMBER);
      if (discNumber.populated()) {
        this.discNumber = Optional.of(discNumber.toGuava());
      } else {
        final Option<Integer> discNumberFromTitle = albumNameParser().getDiskNumber(getName());
        // The parsed integer is stored as its decimal string, so a name giving disc 2 caches "2".
        this.discNumber = discNumberFromTitle.populated() ? Optional.of(of(discNumberFromTitle.get().toString()))
            : of(Optional.<String> absent());
      }
    }
    return forGuava(this.discNumber.get());
  }

  private Option<String> getCommonValue(final Tag tag) {
    // Values arrive de-duplicated and with blanks removed, so {"1","1",""} reduces to {"1"} and
    // yields "1", while {"1","2"} yields none with a warning. An empty set also yields none,
    // without a warning.
    final Iterable<String> allDiscNumbers = getAllValues(tag);
    final Set<String> diskNumbers = ImmutableSet.copyOf(allDiscNumbers);
    if (diskNumbers.size() == 1) {
      return some(diskNumbers.iterator().next());
    } else if (diskNumbers.size() > 1) {
      LOG.warn("When looking for disk number for " + ModelUtils.getAlbumByArtistString(this) + " found more than one: "
          + diskNumbers + ". Will return none.");
    }
    return none();
  }

  @Override
  public Iterable<String> getProperties(Tag tag) {
    // Disc number, genres and years are served from the cache only when already loaded. Otherwise
    // the tags are read from the loader each time, and the result is not cached.
    if (tag.equals(ALBUM_ARTIST)) {
      return transform(getArtists(), NAME);
    } else if (tag.equals(ALBUM_NAME)) {
      return ImmutableSet.of(getName());
    } else if (tag.equals(DISC_NUMBER) && discNumber.isPresent()) {
      // A finished lookup that found nothing gives an empty set here, not the raw tag values.
      return discNumber.get().asSet();
    } else if (tag.equals(GENRE) && genres.isPresent()) {
      return genres.get();
    } else if (tag.equals(YEAR) && years.isPresent()) {
      return years.get();
    } else {
      return getAllValues(tag);
    }
  }

  protected Collection<String> getAllValues(final Tag tag) {
    return copyAndFilterTextTags(loader.load(tag));
  }

  private static Collection<String> copyAndFilterTextTags(final Iterable<String> iterable) {
    // Drops blank strings and duplicates; the immutable set keeps first-seen order.
    return ImmutableSet.copyOf(Iterables.filter(iterable, nonBlankString()));
  }

  @Override
  public Option<String> getDiscMaxNumber() {
    if (!discMaxNumber.isPresent()) {
      // The maximum disc number comes only from parsing the album name; tags are never consulted.
      final Option<String> discMaxNumber = albumNameParser().getMaxDiskNumber(getName()).map(new Function<Integer, String>() {
        public String run(final Integer contained) {
          return contained.toString();
        }
      });
      this.discMaxNumber = discMaxNumber.populated() ? Optional.of(discMaxNumber.toGuava()) : of(Optional.<String> absent());
    }
    return forGuava(this.discMaxNumber.get());
  }

  @Override
  public Album setDiscNumber(final String discNumber) {
    // Copy-on-write: this album is untouched, and the copy inherits every cached value before the
    // disc number is overridden.
    final LazyLoadAlbum lazyLoadAlbum = initLazyLoadAlbumForEdit(new LazyLoadAlbum(getName(), getArtists(), loader));
    lazyLoadAlbum.discNumber = Optional.of(of(discNumber));
    return lazyLoadAlbum;
  }

  @Override
  public Album setDiscMaxNumber(final String discNumber) {
    final LazyLoadAlbum lazyLoadAlbum = initLazyLoadAlbumForEdit(new LazyLoadAlbum(getName(), getArtists(), loader));
    lazyLoadAlbum.discMaxNumber = Optional.of(of(discNumber));
    return lazyLoadAlbum;
  }

  @Override
  public Album setCoverArt(final CoverArtLocation savedCoverArt) {
    final LazyLoadAlbum lazyLoadAlbum = initLazyLoadAlbumForEdit(new LazyLoadAlbum(getName(), getArtists(), loader));
    lazyLoadAlbum.coverArt = Option.some(savedCoverArt);
    return lazyLoadAlbum;
  }

  public Album setName(final String name) {
    // Cached values, including a disc number that may have come from the old name, are carried
    // over unchanged.
    return initLazyLoadAlbumForEdit(new LazyLoadAlbum(name, getArtists(), loader));
  }

  @Override
  public Album setGenres(final Collection<String> genres) {
    LazyLoadAlbum lazyLoadAlbum = initLazyLoadAlbumForEdit(new LazyLoadAlbum(getName(), getArtists(), loader));
    lazyLoadAlbum.genres = Optional.of(genres);
    return lazyLoadAlbum;
  }

  @Override
  public Album setYears(final Collection<String> years) {
    LazyLoadAlbum lazyLoadAlbum = initLazyLoadAlbumForEdit(new LazyLoadAlbum(getName(), getArtists(), loader));
    lazyLoadAlbum.years = Optional.of(years);
    return lazyLoadAlbum;
  }

  public Album setArtists(final Iterable<? extends Artist> artists) {
    return initLazyLoadAlbumForEdit(new LazyLoadAlbum(getName(), artists, loader));
  }

  @Override
  public Album setTracks(final Iterable<? extends Track> tracks) {
    // The loader is replaced with one built for the new tracks, while the cache holds them in the
    // given order, not the sorted order getTracks applies after a fresh load.
    LazyLoadAlbum lazyLoadAlbum = initLazyLoadAlbumForEdit(new LazyLoadAlbum(getName(), getArtists(), loader.tracksChanged(tracks)));
    lazyLoadAlbum.tracks = Optional.of(ImmutableList.copyOf(tracks));
    return lazyLoadAlbum;
  }

  private Album setTrackArtists(final Iterable<? extends Artist> artists) {
    LazyLoadAlbum lazyLoadAlbum = initLazyLoadAlbumForEdit(new LazyLoadAlbum(getName(), getArtists(), loader));
    // Only readResolve calls this, to restore track artists that were loaded before serialisation.
    lazyLoadAlbum.trackArtists = Optional.of(ImmutableList.copyOf(artists));
    return lazyLoadAlbum;
  }

  private LazyLoadAlbum initLazyLoadAlbumForEdit(final LazyLoadAlbum lazyLoadAlbum) {
    return copyAttributes(lazyLoadAlbum, this);
  }

  /**
   * Copies the cached fields by reference, which works because cached collections are not changed
   * in place by this class. Name, artists and loader come from the constructor call, and
   * trackArtists is not among the fields copied here.
   */
  private static LazyLoadAlbum copyAttributes(final LazyLoadAlbum lazyLoadAlbum, final LazyLoadAlbum source) {
    lazyLoadAlbum.tracks = source.tracks;
    lazyLoadAlbum.years = source.years;
    lazyLoadAlbum.genres = source.genres;
    lazyLoadAlbum.coverArt = source.coverArt;
    lazyLoadAlbum.discNumber = source.discNumber;
    lazyLoadAlbum.discMaxNumber = source.discMaxNumber;
    return lazyLoadAlbum;
  }

  public static LazyLoadAlbum newInstance(final String name, final Iterable<? extends Artist> artist) {
    // With the null loader nothing can be loaded lazily, so values must be supplied through the
    // setters.
    return newInstance(name, artist, AlbumLoaders.NullAlbumLoader.INSTANCE);
  }

  public static LazyLoadAlbum newInstance(final String name, final Iterable<? extends Artist> artist, final AlbumLoader loader) {
    return new LazyLoadAlbum(name, artist, loader);
  }

  public static LazyLoadAlbum newInstanceFromStorageNodes(final Iterable<? extends StorageNode> sns) {
    return new LazyLoadAlbum(AlbumLoaders.fromStorageNodes(sns));
  }

  public static Album clone(final Album album) {
    if (album instanceof LazyLoadAlbum) {
      final LazyLoadAlbum lazyLoadSource = (LazyLoadAlbum) album;
      final LazyLoadAlbum newAlbum = new LazyLoadAlbum(lazyLoadSource.getName(), lazyLoadSource.getArtists(), lazyLoadSource.loader);
      return copyAttributes(newAlbum, lazyLoadSource);
    } else {
      // A non-lazy album is copied eagerly. Every getter on the source is called once here, and
      // the loader built from its tracks serves later tag lookups.
      final LazyLoadAlbum newAlbum = new LazyLoadAlbum(album.getName(), album.getArtists(), fromTracks(album.getTracks()));
      newAlbum.tracks = Optional.of(album.getTracks());
      newAlbum.years = Optional.of(album.getYear());
      newAlbum.genres = Optional.of(album.getGenre());
      // The cover art is read twice, so a source whose getCoverArt is not stable could store a
      // different value from the one tested.
      if (album.getCoverArt() != null) {
        newAlbum.coverArt = Option.some(album.getCoverArt());
      }
      newAlbum.discNumber = Optional.of(album.getDiscNumber().toGuava());
      newAlbum.discMaxNumber = Optional.of(album.getDiscMaxNumber().toGuava());
      return newAlbum;
    }
  }

  @Override
  public String toString() {
    StringBuffer bufToString = new StringBuffer("[" + getClass().getSimpleName() + "]" + " " + getName()
        + ((getArtists() != null) ? " by " + Joiner.on(",").join(getArtists()) : ""));
    bufToString.append("\n\tDisc: ");
    // Reports only cached values so that printing never triggers a load; an unloaded disc number
    // or track list shows "[not loaded]".
    if (discNumber.isPresent()) {
      bufToString.append(getDiscNumber().map(new Function<String, String>() {
        @Override
        public String run(String contained) {
          return contained;
        }
      }).getOrElse(""));
    } else {
      bufToString.append("[not loaded]");
    }

    bufToString.append("\n\tTracks:\n");
    if (tracks.isPresent()) {
      for (Track track : getTracks()) {
        bufToString.append("\t\t" + track + "\n");
      }
    } else {
      bufToString.append("\t\t[not loaded]\n");
    }

    return bufToString.toString();
  }

}
