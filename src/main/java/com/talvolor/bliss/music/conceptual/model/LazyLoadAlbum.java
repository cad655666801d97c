/*
 * Models an album whose name and artists are fixed at construction, while tracks, years, genres,
 * disc numbers and track artists are fetched from an AlbumLoader only on first request and then
 * cached. Instances are never edited in place: each setter builds a new album over the same
 * loader, copies the cached tracks, years, genres, cover art and disc values onto it, then
 * overrides one field. Serialisation goes through a proxy that carries the name, artists, cover
 * art, loader and whichever values were already loaded, and rebuilds the album through the setters
 * when read back.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.TrackFunctions;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.google.collections.StringPredicates;
import com.talvolor.util.Option;
import com.talvolor.util.Options;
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

public class LazyLoadAlbum extends BaseAlbum implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private static final Logger LOG = Logger.getLogger(LazyLoadAlbum.class);
	
	/**
	 * Source of an album's data: raw tag values, storage nodes, artists and tracks; tracksChanged
	 * returns the loader that setTracks hands to the new album.
	 */
	public interface AlbumLoader
    {
        /**
         * Loads the values of the given tag.
         */
        public Iterable<String> load(Tag tag);
        
        Iterable<? extends StorageNode> getStorageNodes();

        Iterable<? extends Artist> loadArtists();
        
        Iterable<? extends Track> loadTracks();

        public AlbumLoader tracksChanged(Iterable<? extends Track> tracks);
    }
	
	private final AlbumLoader loader;
	
	// An absent outer Optional means the value has not been loaded yet
	private Optional<? extends Iterable<? extends Track>> tracks = Optional.absent();
	
	/**
	 * Cover art is never loaded lazily; it stays none unless set, copied, cloned or restored by
	 * the proxy.
	 */
	private Option<CoverArtLocation> coverArt = Option.none();
	private Optional<? extends Collection<String>> years = Optional.absent();
	private Optional<? extends Collection<String>> genres = Optional.absent();
	/**
	 * Two levels of Optional: an absent outer value means not yet computed, while
	 * Optional.of(absent) records that a lookup found nothing, so a miss is not looked up again.
	 */
	private Optional<Optional<String>> discNumber = Optional.absent();
	private Optional<Optional<String>> discMaxNumber = Optional.absent();
	private Optional<? extends Collection<Artist>> trackArtists = Optional.absent();

    /**
     * The name is the smallest ALBUM_NAME value by toString, e.g. values "B" and "A" give "A"; an
     * empty value list makes Ordering.min throw NoSuchElementException. Artists come from
     * loader.loadArtists.
     */
    LazyLoadAlbum(final AlbumLoader loader)
    {
        this(chooseAlbumName(loader.load(CommonTags.ALBUM_NAME)), loader);
    }

    LazyLoadAlbum(final String name, final AlbumLoader loader)
    {
        this(name, loader.loadArtists(), loader);
    }

    LazyLoadAlbum(final String name, final Iterable<? extends Artist> artists, final AlbumLoader loader)
    {
        super(name, artists);
        this.loader = loader;
    }

	/**
	 * Only the proxy uses this, since it is the one constructor that accepts cover art.
	 */
	private LazyLoadAlbum(final String name, 
						final Iterable<? extends Artist> artists, 
						final Option<CoverArtLocation> coverArt, 
						final AlbumLoader loader)
	{
		super(name, artists);
		this.loader = loader;
		this.coverArt = coverArt;
	}
	
	/**
	 * Absent outer Optionals become null, so values that were never loaded are loaded again after
	 * deserialisation; a disc value that was loaded but empty also becomes null through
	 * or(absent).orNull() and is recomputed.
	 */
	private Object writeReplace() throws ObjectStreamException
	{
		return new LazyLoadAlbumSerialisationProxy(getName(), 
									getArtists(), 
									this.coverArt, 
									loader, 
									(Collection)years.orNull(), 
									genres.orNull(),
									discNumber.or(Optional.<String>absent()).orNull(),
									discMaxNumber.or(Optional.<String>absent()).orNull(),
									trackArtists.orNull());
	}

    /**
     * Rejects any stream that bypasses writeReplace, so the proxy is the only way back in.
     */
    private void readObject(final ObjectInputStream stream) throws InvalidObjectException
    {
        throw new InvalidObjectException(
                LazyLoadAlbumSerialisationProxy.class.getSimpleName() + " required"
        );
    }
	
	private static final class LazyLoadAlbumSerialisationProxy extends BaseAlbumSerializationProxy implements Serializable
	{
		private final AlbumLoader loader;
		private final Option<CoverArtLocation> coverArt;
		private final Collection<String> years;
		private final Collection<String> genres;
		private final String discNumber;
		private final String discMaxNumber;
		private final Collection<Artist> trackArtists;
		
		public LazyLoadAlbumSerialisationProxy(final String name, 
												final Iterable<? extends Artist> artists, 
												final Option<CoverArtLocation> coverArt, 
												final AlbumLoader loader, 
												final Collection<String> years, 
												final Collection<String> genres, 
												final String discNumber, 
												final String discMaxNumber, 
												final Collection<Artist> trackArtists)
		{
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
		 * Each setter returns a fresh copy, so the result is reassigned after every call; only
		 * values that were loaded before serialisation (non-null) are restored.
		 */
		private Object readResolve() throws ObjectStreamException
		{
            LOG.debug(
                    "Deserialising: " + name + " by " + Joiner.on(",").skipNulls().join(artists) +
                            " with loader " + loader
            );

			LazyLoadAlbum lazyLoadAlbum = new LazyLoadAlbum(this.name, this.artists, this.coverArt, loader);
			
			if (years != null) lazyLoadAlbum = (LazyLoadAlbum)lazyLoadAlbum.setYears(years);
			if (genres != null) lazyLoadAlbum = (LazyLoadAlbum)lazyLoadAlbum.setGenres(genres);
			if (discNumber != null) lazyLoadAlbum = (LazyLoadAlbum)lazyLoadAlbum.setDiscNumber(discNumber);
			if (discMaxNumber != null) lazyLoadAlbum = (LazyLoadAlbum)lazyLoadAlbum.setDiscMaxNumber(discMaxNumber);
			if (trackArtists != null) lazyLoadAlbum = (LazyLoadAlbum)lazyLoadAlbum.setTrackArtists(trackArtists);
			
			return lazyLoadAlbum;
		}
	}

	@Override
	public Collection<? extends StorageNode> getStorageNodes()
	{
		// Builds a new immutable snapshot from the loader on every call; nothing is cached.
		return ImmutableList.copyOf(loader.getStorageNodes());
	}
	
	private static String chooseAlbumName(final Iterable<String> names)
    {
        return Ordering.usingToString().min(names);
    }
	
	/**
	 * Loads and sorts once, then caches; every call still returns a new immutable copy of the
	 * cached list.
	 */
	@Override
	public Collection<Track> getTracks()
	{
		if (!tracks.isPresent())
		{
			tracks = Optional.of(sortTracks(loader.loadTracks()));
		}
		
		return ImmutableList.copyOf(tracks.get());
	}
	
	/**
	 * Sorts by track number ascending, with tracks lacking a number treated as Integer.MAX_VALUE
	 * so they go last; sortedCopy is stable, so ties keep loader order. Example: numbers 3, none,
	 * 1 give 1, 3, none.
	 */
	private static Iterable<? extends Track> sortTracks(final Iterable<? extends Track> tracks)
	{
		return Ordering.natural()
						.onResultOf(TrackFunctions.numberOrDefault(Integer.MAX_VALUE))
						.sortedCopy(ImmutableList.copyOf(tracks));
	}

	@Override
	public CoverArtLocation getCoverArt()
	{
		// Returns null, not an empty Option, when no cover art is set.
		return coverArt.getOrElse((CoverArtLocation)null);
	}

    @Override
	public Collection<String> getYear()
	{
		// Values come through getAllValues, so blanks and duplicates are already dropped before
		// caching.
		if (!years.isPresent()) years = Optional.of(getAllValues(CommonTags.YEAR));
		return years.get();
	}
	
	@Override
	public Collection<String> getGenre()
	{
		if (!genres.isPresent()) genres = Optional.of(getAllValues(CommonTags.GENRE));
		return genres.get();
	}
	
    public Collection<Artist> getTrackArtists()
	{
		// Each distinct ARTIST tag value is turned into an Artist with ArtistFunctions.FOR_STRING
		// and collected into a set, cached after the first call.
		if (!trackArtists.isPresent()) 
			trackArtists = 
						Optional.of(
								ImmutableSet.copyOf(
										Collections2.transform(getAllValues(CommonTags.ARTIST), ArtistFunctions.FOR_STRING)));
		return trackArtists.get();
	}
	
	/**
	 * A single agreed DISC_NUMBER tag wins; otherwise the number is parsed from the album name.
	 * Either outcome, including finding nothing, is cached.
	 */
	@Override
	public Option<String> getDiscNumber()
	{
		if (!this.discNumber.isPresent())
		{
			final Option<String> discNumber = this.getCommonValue(CommonTags.DISC_NUMBER);
			if (discNumber.populated())
			{
				this.discNumber = Optional.of(discNumber.toGuava());	
			}
			else
			{
				final Option<Integer> discNumberFromTitle = 
									DiscNumberArtifactParsers.albumNameParser().getDiskNumber(getName());
				
				this.discNumber = discNumberFromTitle.populated() ? 
						Optional.of(Optional.of(discNumberFromTitle.get().toString())) :
						Optional.of(Optional.<String>absent());
			}
		}
		
		return Options.forGuava(this.discNumber.get());
	}

    /**
     * Returns a value only when every non-blank tag value agrees. Example: {"1","1"} gives "1";
     * {"1","2"} logs a warning and gives none; no values gives none without a warning.
     */
    private Option<String> getCommonValue(final Tag tag)
    {
        final Iterable<String> allDiscNumbers = this.getAllValues(tag);
        final Set<String> diskNumbers = ImmutableSet.copyOf(allDiscNumbers);
        if (diskNumbers.size() == 1)
        {
            return Option.some(diskNumbers.iterator().next());
        }
        else if (diskNumbers.size() > 1)
        {
            LOG.warn("When looking for disk number for " + ModelUtils.getAlbumByArtistString(this) +
                    " found more than one: " + diskNumbers + ". Will return none.");
        }

        return Option.none();
    }

    /**
     * Album artist and name come from this instance's fields, so setName and setArtists are
     * reflected; disc number, genre and year use the cached or set value when present. Every other
     * tag, and those three when not yet loaded, goes straight to the loader without caching.
     */
    @Override
    public Iterable<String> getProperties(final Tag tag)
    {
        if (tag.equals(CommonTags.ALBUM_ARTIST))
        {
            return Iterables.transform(super.getArtists(), ArtistFunctions.NAME);
        }
        else if (tag.equals(CommonTags.ALBUM_NAME))
        {
            return ImmutableSet.of(super.getName());
        }
        else if (tag.equals(CommonTags.DISC_NUMBER) && discNumber.isPresent())
        {
            // asSet yields an empty set when the disc number was looked up and nothing was found.
            return discNumber.get().asSet();
        }
        else if (tag.equals(CommonTags.GENRE) && genres.isPresent())
        {
            return genres.get();
        }
        else if (tag.equals(CommonTags.YEAR) && years.isPresent())
        {
            return years.get();
        }
        else return this.getAllValues(tag);
    }

    protected Collection<String> getAllValues(final Tag tag)
    {
        return copyAndFilterTextTags(this.loader.load(tag));
    }

    private static Collection<String> copyAndFilterTextTags(final Iterable<String> iterable)
    {
        // Drops blank strings and duplicates; the resulting ImmutableSet keeps first-seen order.
        return ImmutableSet.copyOf(Iterables.filter(iterable, StringPredicates.nonBlankString()));
    }

		/**
		 * The maximum disc number is parsed only from the album name, never from tags; the result,
		 * present or not, is cached as a string.
		 */
		@Override
		public Option<String> getDiscMaxNumber()
		{
			if (!this.discMaxNumber.isPresent())
			{
				final Option<String> discMaxNumber = 
						DiscNumberArtifactParsers.albumNameParser().getMaxDiskNumber(this.getName()).map(new Option.Function<Integer, String>()
							{
								@Override
								public String run(final Integer contained)
								{
									return contained.toString();
								}
							});
				
				this.discMaxNumber = 
						discMaxNumber.populated() ? 
								Optional.of(discMaxNumber.toGuava()) : Optional.of(Optional.<String>absent());
			}
			
			return Options.forGuava(this.discMaxNumber.get());
		}

	@Override
	public Album setDiscNumber(final String discNumber)
	{
		// Same pattern as the other setters: a new album with the same name, artists and loader,
		// cached state copied from this one, then one field replaced.
		LazyLoadAlbum lazyLoadAlbum = this.initLazyLoadAlbumForEdit(new LazyLoadAlbum(this.getName(), this.getArtists(), this.loader));
		lazyLoadAlbum.discNumber = Optional.of(Optional.of(discNumber));
		
		return lazyLoadAlbum;
	}
	
	@Override
	public Album setDiscMaxNumber(final String discNumber)
	{
		LazyLoadAlbum lazyLoadAlbum = this.initLazyLoadAlbumForEdit(new LazyLoadAlbum(this.getName(), this.getArtists(), this.loader));
		lazyLoadAlbum.discMaxNumber = Optional.of(Optional.of(discNumber));
		
		return lazyLoadAlbum;
	}
	@Override
	public Album setCoverArt(final CoverArtLocation savedCoverArt)
	{
		LazyLoadAlbum lazyLoadAlbum = this.initLazyLoadAlbumForEdit(new LazyLoadAlbum(this.getName(), this.getArtists(), this.loader));
		lazyLoadAlbum.coverArt = Option.some(savedCoverArt);
		
		return lazyLoadAlbum;
	}

	public Album setName(final String name)
	{
		// Cached values are copied unchanged, so a disc number already derived from the old name
		// stays on the renamed album.
		return this.initLazyLoadAlbumForEdit(new LazyLoadAlbum(name, this.getArtists(), this.loader));
	}

	@Override
	public Album setGenres(final Collection<String> genres)
	{
		LazyLoadAlbum lazyLoadAlbum = this.initLazyLoadAlbumForEdit(new LazyLoadAlbum(this.getName(), this.getArtists(), this.loader));
		lazyLoadAlbum.genres = Optional.of(genres);
		
		return lazyLoadAlbum;
	}

	@Override
	public Album setYears(final Collection<String> years)
	{
		LazyLoadAlbum lazyLoadAlbum = this.initLazyLoadAlbumForEdit(new LazyLoadAlbum(this.getName(), this.getArtists(), this.loader));
		lazyLoadAlbum.years = Optional.of(years);
		
		return lazyLoadAlbum;
	}


    public Album setArtists(final Iterable<? extends Artist> artists)
    {
        // The new artists feed the BaseAlbum fields; cached values are copied as in the other
        // setters.
        return this.initLazyLoadAlbumForEdit(new LazyLoadAlbum(this.getName(), artists, this.loader));
    }


    @Override
	public Album setTracks(final Iterable<? extends Track> tracks)
	{
		// The new album gets the loader returned by tracksChanged, and the given tracks are cached
		// in the order given; getTracks does not sort them.
		LazyLoadAlbum lazyLoadAlbum = this.initLazyLoadAlbumForEdit(new LazyLoadAlbum(this.getName(), this.getArtists(), this.loader.tracksChanged(tracks)));
		lazyLoadAlbum.tracks = Optional.of(ImmutableList.copyOf(tracks));
		
		return lazyLoadAlbum;
	}
	
	/**
	 * Private; only the serialisation proxy calls it, to restore track artists that were loaded
	 * before serialisation.
	 */
	private Album setTrackArtists(final Iterable<? extends Artist> artists)
	{
		LazyLoadAlbum lazyLoadAlbum = this.initLazyLoadAlbumForEdit(new LazyLoadAlbum(this.getName(), this.getArtists(), this.loader));
		lazyLoadAlbum.trackArtists = Optional.of(ImmutableList.<Artist>copyOf(artists));
		
		return lazyLoadAlbum;
	}
	
	private LazyLoadAlbum initLazyLoadAlbumForEdit(final LazyLoadAlbum lazyLoadAlbum)
	{
		return copyAttributes(lazyLoadAlbum, this);
	}
	
	/**
	 * Copies tracks, years, genres, cover art and both disc values from source onto the target and
	 * returns the target; trackArtists is not among them, so the target loads its own on demand.
	 */
	private static LazyLoadAlbum copyAttributes(final LazyLoadAlbum lazyLoadAlbum, final LazyLoadAlbum source)
	{
		lazyLoadAlbum.tracks = source.tracks;
		lazyLoadAlbum.years = source.years;
		lazyLoadAlbum.genres = source.genres;
		lazyLoadAlbum.coverArt = source.coverArt;
		lazyLoadAlbum.discNumber = source.discNumber;
		lazyLoadAlbum.discMaxNumber = source.discMaxNumber;

		return lazyLoadAlbum;
	}

    public static LazyLoadAlbum newInstance(final String name, 
	                                                              final Iterable<? extends Artist> artist)
	{
		// Builds an album over AlbumLoaders.NullAlbumLoader.INSTANCE instead of a caller-supplied
		// loader.
		return newInstance(name, artist, AlbumLoaders.NullAlbumLoader.INSTANCE);
	}
	
	public static LazyLoadAlbum newInstance(final String name, final Iterable<? extends Artist> artist, final AlbumLoader loader)
	{
		return new LazyLoadAlbum(name, artist, loader);
	}

	public static LazyLoadAlbum newInstanceFromStorageNodes(final Iterable<? extends StorageNode> sns)
	{
		// The name, chosen as in the single-argument constructor, and the artists are both read
		// from the loader built over these storage nodes.
		return new LazyLoadAlbum(AlbumLoaders.fromStorageNodes(sns));
	}

    /**
     * A LazyLoadAlbum is copied with its loader and cached state shared. Any other album is read
     * eagerly: every getter is called once and the results fill the caches, over a loader built
     * from its tracks.
     */
    public static Album clone(final Album album)
    {
        if (album instanceof LazyLoadAlbum)
        {
            final LazyLoadAlbum lazyLoadSource = (LazyLoadAlbum)album;
            final LazyLoadAlbum newAlbum = new LazyLoadAlbum(
                    lazyLoadSource.getName(), lazyLoadSource.getArtists(), lazyLoadSource.loader
            );

            return copyAttributes(newAlbum, lazyLoadSource);
        }

        LazyLoadAlbum newAlbum = new LazyLoadAlbum(album.getName(), album.getArtists(),
                AlbumLoaders.fromTracks(album.getTracks()));
        // Stored as returned by the source album, not run through sortTracks again.
        newAlbum.tracks = Optional.of(album.getTracks());
        newAlbum.years = Optional.of(album.getYear());
        newAlbum.genres = Optional.of(album.getGenre());
        if (album.getCoverArt() != null)
        {
            newAlbum.coverArt = Option.some(album.getCoverArt());
        }
        newAlbum.discNumber = Optional.of(album.getDiscNumber().toGuava());
        newAlbum.discMaxNumber = Optional.of(album.getDiscMaxNumber().toGuava());
        return newAlbum;
    }

    @Override
    public String toString()
    {
        // Disc number and tracks are printed only if already loaded, so toString never triggers a
        // load; a disc number that was loaded but empty prints as an empty string.
        final StringBuffer bufToString = new StringBuffer(
                "[" + this.getClass().getSimpleName() + "]" + " " + this.getName() +
                        (this.getArtists() != null ? " by " + Joiner.on(",").join(this.getArtists()) : "")
        );
        bufToString.append("\tDisc: ");
        if (this.discNumber.isPresent()) bufToString.append(
                this.getDiscNumber().map(new Option.Function<String, String>()
                {
                    @Override
                    public String run(String contained)
                    {
                        return contained;
                    }
                }).getOrElse("")
        );
        else bufToString.append("[not loaded]");
        bufToString.append(" Tracks: ");
        if (this.tracks.isPresent()) bufToString.append(Joiner.on(",").join(this.getTracks()));
        else bufToString.append("[not loaded]");
        return bufToString.toString();
    }
}
