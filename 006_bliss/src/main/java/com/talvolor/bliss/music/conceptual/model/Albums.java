/*
 * Builds Album values from tagged album data and reads album data back. infer first checks that at
 * least one reported storage node still exists. The private infer then turns each conceptual
 * track, and each leftover existing node, into a lazily loaded track. It picks artists through a
 * chain of fallbacks, copies years and genres, and fills disc numbers through populateOptional
 * before buildLazy. literal reads the tags more directly and uses the first album artist or
 * artist, while the build overloads assemble an album from given names, artists and tracks, all
 * through AlbumBuilder.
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
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.model.CommonTags;
import com.talvolor.bliss.platform.storage.model.StorageNodeFunctions;
import com.talvolor.google.base.OptionalFunctions;
import com.talvolor.google.base.OptionalPredicates;
import com.talvolor.google.collections.Orderings;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Static functions for constructing new {@link Album} possibly from one or more {@link StorageNode}s, and functions
 * for accessing {@link Album} data.
 * @see Album
 */
public class Albums {

	private static final Logger LOG = Logger.getLogger(Albums.class);

    /**
     * Returns a new list sorted by ascending track number; a track whose number is missing or
     * can't be read sorts after the numbered ones.
     */
    public static Iterable<Track> getTracksOrdered(Album album) {
        return Ordering.from(new Comparator<Track>() {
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
                // Missing numbers map to Integer.MAX_VALUE: comparing track 3 with an unnumbered
                // track gives 3 - MAX_VALUE, a negative result, so track 3 comes first.
                int o1TrackNumber = o1TrackNumberOption.populated() ? o1TrackNumberOption.get() : Integer.MAX_VALUE;
                int o2TrackNumber = o2TrackNumberOption.populated() ? o2TrackNumberOption.get() : Integer.MAX_VALUE;
                return o1TrackNumber - o2TrackNumber;
            }
        }).sortedCopy(album.getTracks());
    }

	/**
	 * Skips the existence check in infer(TaggedAlbum), so the album is built even when every
	 * reported node is missing; it then gets no leftover-node tracks, but its conceptual tracks
	 * are still added.
	 */
	public static Album inferAllowNonExistantSns(TaggedAlbum taggedAlbum) throws MusicModelException {
		return infer(taggedAlbum, snsThatExist(taggedAlbum));
	}

	/**
	 * Returns a lazy Guava view, so exists() is called again each time the result is iterated, and
	 * each pass reflects the storage at that moment.
	 */
	private static Iterable<StorageNode> snsThatExist(TaggedAlbum taggedAlbum) {
		Collection<StorageNode> allStorageNodes = taggedAlbum.getAllStorageNodes();
		Iterable<StorageNode> snsThatExist = Iterables.filter(allStorageNodes, new Predicate<StorageNode>() {
			public boolean apply(StorageNode input) {
				return input.exists();
			}
		});
		return snsThatExist;
	}

	/**
	 * @throws MusicModelException if a valid {@link Album} cannot be inferred from <code>taggedAlbum</code>,
	 * i.e there are some pre-conditions, in order to infer an {@link Album} that must be valid.
	 */
	public static Album infer(TaggedAlbum taggedAlbum) throws MusicModelException {
		Collection<StorageNode> allStorageNodes = taggedAlbum.getAllStorageNodes();
		Iterable<StorageNode> snsThatExist = snsThatExist(taggedAlbum);
		// Fails only when nodes were reported and none of them exists; an album that reports no
		// nodes at all passes and is built.
		if (Iterables.isEmpty(snsThatExist) && !allStorageNodes.isEmpty()) {
			throw new MusicModelException("Not creating album for " + taggedAlbum
					+ " because none of the following reported storage nodes exist: " + allStorageNodes);
		}
		return infer(taggedAlbum, snsThatExist);
	}

	/**
	 * Creates an {@link Album} from <code>taggedAlbum</code> that contains the tracks represented by <code>snsThatExist</code>.
	 */
	private static Album infer(TaggedAlbum taggedAlbum, Iterable<StorageNode> snsThatExist) {
		// The builder's name is read later in warnings and by the album-name disc number parsing
		// in populateOptional.
		AlbumBuilder albumBuilder = new AlbumBuilder().name(taggedAlbum.getName());
		Collection<TaggedTrack> allConceptualTracks = taggedAlbum.getAllConceptualTracks();
		if (LOG.isDebugEnabled()) {
			LOG.debug("All existing conceptual tracks for " + taggedAlbum.getName() + ": " + allConceptualTracks);
		}
		List<Track> tracks = Lists.newArrayList();
		for (TaggedTrack taggedTrack : allConceptualTracks) {
			// Each conceptual track needs at least one storage node, because only the first one
			// backs the track and an empty set makes next() throw NoSuchElementException.
			tracks.add(new LazyLoadTrack(taggedTrack.getName(), taggedTrack.getStorageNodes().iterator().next()));
		}
		Collection<StorageNode> allStorageNodesForTaggedTracks = TaggedUtils.allStorageNodesFor(allConceptualTracks);
		// Existing nodes that no conceptual track claims become tracks of their own, named from
		// their TRACK_NAME property.
		Iterable<StorageNode> tracksNotInAlbum = Iterables.filter(snsThatExist,
				Predicates.not(Predicates.in(allStorageNodesForTaggedTracks)));
		if (LOG.isDebugEnabled()) {
			LOG.debug("Tracks not in album '" + taggedAlbum.getName() + "': " + tracksNotInAlbum);
		}
		for (StorageNode storageNode : tracksNotInAlbum) {
			try {
				tracks.add(new LazyLoadTrack(storageNode.getProperty(CommonTags.TRACK_NAME), storageNode));
			} catch (IOException e) {
				LOG.warn("Failed to lookup track name when adding tracks to " + albumBuilder.getName(), e);
				tracks.add(new LazyLoadTrack(null, storageNode));
			} catch (UnsupportedPropertyRetrievalException e) {
				LOG.warn("Failed to lookup track name (because track name isn't supported) when adding tracks to "
						+ albumBuilder.getName(), e);
				tracks.add(new LazyLoadTrack(null, storageNode));
			}
		}

		// Tracks are set before artist deduction because the strategy below reads album-artist and
		// artist tags from these same tracks.
		albumBuilder = albumBuilder.tracks(tracks);

		Iterable<? extends Artist> artistsToUse = null;
		TaggedArtist deduceArtist = taggedAlbum.deduceArtist();
		// The artist choice falls back in steps: the album's own deduced artist, then the strategy
		// over track tags, then the first tagged artist after sorting, and finally no artist.
		if (deduceArtist != null) {
			artistsToUse = ImmutableList.of((Artist) new ArtistImpl(deduceArtist.getName()));
		} else {
			// The strategy receives every ALBUM_ARTIST value of every track, the track count, and
			// the names of all track artists flattened across tracks.
			AlbumArtistDeductionStrategy artistDeductionStrategy =

			AlbumArtistDeductionStrategy.withAlbumArtists(Iterables.concat(
							Iterables.transform(tracks, TrackFunctions.properties(CommonTags.ALBUM_ARTIST))))
							.withTrackArtists(tracks.size(), Iterables.transform(
									Iterables.concat(Iterables.transform(tracks,
											com.talvolor.bliss.model.TrackFunctions.TRACK_ARTISTS)),
									com.talvolor.bliss.model.ArtistFunctions.NAME));
			Iterable<String> deduced = artistDeductionStrategy.deduce();
			if (Iterables.isEmpty(deduced)) {
				// Tagged artists are ranked by their tag against the list ALBUM_ARTIST, ARTIST,
				// with ties broken by the natural order of artist name; only the first is kept.
				Collection<TaggedArtist> sortedByNameArtists =
						Orderings.explicitOtherValuesLast(ImmutableList.of(CommonTags.ALBUM_ARTIST, CommonTags.ARTIST))
								.onResultOf(TaggedFunctions.tag())
								.compound(Ordering.natural().onResultOf(TaggedFunctions.artistName()))
								.sortedCopy(taggedAlbum.getArtists());
				if (!sortedByNameArtists.isEmpty()) {
					LOG.warn("Choosing the first artist ("
							+ sortedByNameArtists.iterator().next().getName() + ") in the list: "
							+ sortedByNameArtists + " from " + snsThatExist
							+ " after no album artists could be deduced from " + taggedAlbum
							+ ", may cause correlation problems later");
					artistsToUse = ImmutableList.of(new ArtistImpl(sortedByNameArtists.iterator().next()
							.getName()));
				} else {
					// An empty list rather than null, so the builder still receives an artists
					// value.
					artistsToUse = ImmutableList.of();
					LOG.warn("Couldn't work out artist to use for " + taggedAlbum);
				}
			} else {
				// This is a lazy view, so a new ArtistImpl is created for each name every time the
				// artists are iterated.
				artistsToUse = Iterables.transform(deduced, new Function<String, Artist>() {
					public Artist apply(String artistName) {
						return new ArtistImpl(artistName);
					}
				});
			}
		}
		albumBuilder = albumBuilder.artists(artistsToUse);

		// Year and genre tags are reduced to their names and deduplicated, so two tracks tagged
		// with the same year give a single entry.
		Collection<String> years = ImmutableSet.copyOf(Collections2.transform(taggedAlbum.getYear(),
				TaggedUtils.TaggedName.INSTANCE));
		Collection<String> genre = ImmutableSet.copyOf(Collections2.transform(taggedAlbum.getGenre(),
				TaggedUtils.TaggedName.INSTANCE));
		albumBuilder = albumBuilder.year(years).genre(genre);

		// Disc numbers come only from the album's own storage nodes and its name, and are filled
		// after every other field is set.
		albumBuilder = populateOptional(albumBuilder, taggedAlbum.getStorageNodes());
		return albumBuilder.buildLazy();
	}

	/**
	 * Sets the disc number first and the max disc number second, feeding the builder returned by
	 * each step into the next.
	 */
	private static AlbumBuilder populateOptional(AlbumBuilder album, Collection<StorageNode> sources) {
		return populateMaxDiscNumber(populateDiscNumber(album, sources), sources);
	}

	/**
	 * Sets the disc number only when the nodes agree. DISC_NUMBER values "1","1" give "1"; values
	 * "1","2" only log a warning and leave it unset; no values at all fall back to parsing the
	 * album name.
	 */
	protected static AlbumBuilder populateDiscNumber(AlbumBuilder albumBuilder, Collection<StorageNode> sources) {
		Iterable<String> allDiscNumbers =
				Iterables.transform(Iterables
						.filter(
								Iterables.filter(Iterables.transform(sources,
										StorageNodeFunctions.optionalProperty(CommonTags.DISC_NUMBER)),
										OptionalPredicates.IS_PRESENT),
								Predicates.notNull()),
								OptionalFunctions.get());
		// Copying into a set collapses duplicates, so the size counts distinct disc numbers.
		Set<String> diskNumbers = ImmutableSet.copyOf(allDiscNumbers);
		if (diskNumbers.size() == 1) {
			albumBuilder = albumBuilder.discNumber(Optional.of(diskNumbers.iterator().next()));
		}
		else if (diskNumbers.size() > 1) {
			LOG.warn("When looking for disk number for " + albumBuilder.getName() + " found more than one: " + diskNumbers);
		} else {
			String albumName = albumBuilder.getName();
			// The parsed number is stored as its decimal string, the same form as the tag values
			// read above.
			Option<Integer> discNumber = DiscNumberArtifactParsers.albumNameParser().getDiskNumber(albumName);
			if (discNumber.populated()) {
				albumBuilder = albumBuilder.discNumber(Optional.of(discNumber.get().toString()));
			}
		}
		return albumBuilder;
	}

	/**
	 * Derives the max disc number from the album name alone; when the parser finds nothing, the
	 * builder is returned untouched.
	 */
	protected static AlbumBuilder populateMaxDiscNumber(AlbumBuilder albumBuilder, Collection<StorageNode> sources) {
		String albumName = albumBuilder.getName();
		Option<Integer> maxDiscNumber = DiscNumberArtifactParsers.albumNameParser().getMaxDiskNumber(albumName);
		if (maxDiscNumber.populated()) {
			albumBuilder = albumBuilder.discMaxNumber(Optional.of(maxDiscNumber.get().toString()));
		}
		return albumBuilder;
	}

	/**
	 * Acts identically to {@link #infer(TaggedAlbum)} but will wrap and propagate any {@link MusicModelException} as a
	 * runtime exception
	 */
	public static Album inferQuietly(TaggedAlbum testAlbum) {
		try {
			return infer(testAlbum);
		} catch (MusicModelException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unlike infer, takes artists straight from the tags: album artists if there are any,
	 * otherwise all artists, and throws MusicModelException when both are empty.
	 */
	public static Album literal(TaggedAlbum taggedAlbum) throws MusicModelException {

		Collection<TaggedArtist> artists = taggedAlbum.getAlbumArtists();
		if (artists.isEmpty()) {
			artists = taggedAlbum.getArtists();
		}
		if (artists.isEmpty()) {
			throw new MusicModelException("Couldn't work out artist to use for " + taggedAlbum);
		}

		// Only the first artist in the collection's iteration order becomes the album artist.
		TaggedArtist firstArtist = artists.iterator().next();
		// Tracks are a lazy transform of the tagged tracks through Tracks.FOR_TAGGED, with no
		// existence filtering.
		AlbumBuilder albumBuilder = new AlbumBuilder()
				.name(taggedAlbum.getName())
				.artists(ImmutableList.of((Artist) new ArtistImpl(firstArtist.getName())))
				.tracks(Iterables.transform(taggedAlbum.getTracks(), Tracks.FOR_TAGGED));

		albumBuilder = populateOptional(albumBuilder, taggedAlbum.getStorageNodes());
		return albumBuilder.buildLazy();
	}

	public static Album build(String albumName, Artist artistImpl,
			Track... createTracks) {
		// The varargs array is copied into an ImmutableList, so later changes to the array don't
		// reach the album.
		return build(albumName, ImmutableList.of(artistImpl), ImmutableList.copyOf(createTracks));
	}

	private static Album build(String albumName, Iterable<? extends Artist> artists,
			Iterable<Track> tracks) {
		return new AlbumBuilder().name(albumName).artists(artists).tracks(tracks).buildLazy();
	}


	public static Album build(String albumName, Artist artistImpl,
			Iterable<Track> createTracks) {
		return build(albumName, ImmutableList.of(artistImpl), createTracks);
	}

	/**
	 * Builds an album with a single artist and no tracks.
	 */
	public static Album build(String albumName, Artist artist) {
		return build(albumName, artist, ImmutableList.<Track> of());
	}

	/**
	 * Builds an album with the given artists and no tracks.
	 */
	public static Album build(String albumName, Iterable<? extends Artist> artists) {
		return build(albumName, artists, ImmutableList.<Track> of());
	}

}
