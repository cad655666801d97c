/*
 * Represents an album that answers its artists, tracks, years, genre and inclusive siblings by
 * asking the model's album or artist mapper on first request, and keeps each answer behind a
 * SoftReference so the garbage collector may drop it and the next call reloads it. Every such
 * getter reads without a lock first, then re-reads under a lock on this before looking up and
 * storing. Album and track artists may be seeded through the constructor. Sibling albums and the
 * combined storage nodes are recomputed on each call and feed the artist deduction, whose result
 * is remembered even when it fails.
 */
package com.talvolor.bliss.music.tagged.mapper.musicimpl;

import com.talvolor.apache.commons.lang.ToStringStyles;
import com.talvolor.bliss.music.tagged.AlbumArtistDeductionStrategy;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.TaggedFunctions;
import com.talvolor.bliss.music.tagged.TaggedGenre;
import com.talvolor.bliss.music.tagged.TaggedPredicates;
import com.talvolor.bliss.music.tagged.TaggedTrack;
import com.talvolor.bliss.music.tagged.TaggedYear;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public class CacheingTaggedAlbum extends MusicModelNamedImpl implements TaggedAlbum {
    private static final Logger LOG = Logger.getLogger(CacheingTaggedAlbum.class);
    /**
     * A single shared sentinel compared by identity, so a deduction that found nothing can be told
     * apart from one not yet made or cleared by the collector.
     */
    private static final SoftReference<TaggedArtist> NO_DEDUCED_ARTIST = new SoftReference<TaggedArtist>(null);

    /**
     * Null means not yet loaded; a reference whose referent was cleared is treated the same way
     * and triggers a reload.
     */
    private transient SoftReference<Collection<TaggedArtist>> albumArtists;
    private transient SoftReference<TaggedArtist> deducedArtist;
    private transient SoftReference<Collection<TaggedArtist>> artists;
    private transient SoftReference<Collection<TaggedAlbum>> inclusiveSiblingAlbums;
    private transient SoftReference<Collection<TaggedTrack>> conceptualTracks;
    private transient SoftReference<Collection<TaggedTrack>> tracks;
    private transient SoftReference<Collection<TaggedYear>> years;
    private transient SoftReference<Collection<TaggedGenre>> genre;

    /**
     * Leaves the model null; every lookup goes through getMusicModel(), so such an album has no
     * mapper to reach for anything that was not seeded.
     */
    public CacheingTaggedAlbum(String name, StorageNode... node) {
        this(null, name, node);
    }

    public CacheingTaggedAlbum(TaggedModel model, String name, StorageNode... node) {
        this(model, name, null, null, node);
    }

    /**
     * Seeds are copied into ImmutableSets, which drop duplicates and keep first-seen order. An
     * empty seed is still a non-null collection, so the matching getter returns it without ever
     * looking up; a null seed leaves the field unset for lazy loading.
     */
    public CacheingTaggedAlbum(TaggedModel model, String name, Iterable<? extends TaggedArtist> preCachedAlbumArtist, Iterable<? extends TaggedArtist> preCachedArtist, StorageNode... storedIn) {
        super(model, name, storedIn);
        this.albumArtists = null == preCachedAlbumArtist ? null : new SoftReference<Collection<TaggedArtist>>(ImmutableSet.<TaggedArtist>copyOf(preCachedAlbumArtist));
        this.artists = null == preCachedArtist ? null : new SoftReference<Collection<TaggedArtist>>(ImmutableSet.<TaggedArtist>copyOf(preCachedArtist));
    }

    /**
     * The referent of a lazily set reference, read once; null when the reference is unset or
     * cleared.
     */
    private static <T> T referent(SoftReference<T> reference) {
        return reference != null ? reference.get() : null;
    }

    @Override
    public Collection<TaggedArtist> getAlbumArtists() {
        // Returns the local copy rather than re-reading the field, because the referent can be
        // cleared between two reads.
        Collection<TaggedArtist> cachedAlbumArtists = referent(albumArtists);
        if (cachedAlbumArtists != null) {
            return cachedAlbumArtists;
        }
        synchronized (this) {
            // Re-checking under the lock means two threads that both missed perform a single
            // lookup between them.
            cachedAlbumArtists = referent(albumArtists);
            if (cachedAlbumArtists != null) {
                return cachedAlbumArtists;
            }
            Collection<TaggedArtist> albumArtistsLookedUp = getMusicModel().getAlbumMapper().retrieveAlbumArtistFor(this);
            albumArtists = new SoftReference<Collection<TaggedArtist>>(albumArtistsLookedUp);
            return albumArtistsLookedUp;
        }
    }

    @Override
    public Collection<TaggedArtist> getArtists() {
        Collection<TaggedArtist> cachedArtists = referent(artists);
        if (cachedArtists != null) {
            return cachedArtists;
        }
        synchronized (this) {
            cachedArtists = referent(artists);
            if (cachedArtists != null) {
                return cachedArtists;
            }
            // Track artists are looked up from the first of this album's own storage nodes only;
            // an album with no storage nodes makes iterator().next() throw NoSuchElementException.
            Collection<TaggedArtist> artistsLookedUp = getMusicModel().getArtistMapper().retrieve(getStorageNodes().iterator().next());
            artists = new SoftReference<Collection<TaggedArtist>>(artistsLookedUp);
            return artistsLookedUp;
        }
    }

    /**
     * Collects album-artist names per storage node across all sibling albums, keeping only artists
     * whose names have non-whitespace characters. It also gathers the track-artist names of all
     * those nodes, passed together with the node count. The AlbumArtistDeductionStrategy then
     * decides which names result.
     */
    private Iterable<String> doDeduceArtistNames() {
        final Collection<StorageNode> sns = getAllStorageNodes();
        class AlbumArtistForStorageNode implements Function<StorageNode, Collection<TaggedArtist>> {
            @Override
            public Collection<TaggedArtist> apply(StorageNode input) {
                return Collections2.filter(getMusicModel().getArtistMapper().retrieveAlbumArtistIn(ImmutableList.of(input)), TaggedPredicates.HAS_NON_WHITESPACE_NAME);
            }
        }
        AlbumArtistDeductionStrategy artistDeductionStrategy = AlbumArtistDeductionStrategy.withAlbumArtists(Iterables.transform(Iterables.concat(Iterables.transform(sns, new AlbumArtistForStorageNode())), TaggedFunctions.ARTIST_NAME))
                .withTrackArtists(sns.size(), Iterables.transform(getMusicModel().getArtistMapper().retrieve(Iterables.toArray(sns, StorageNode.class)), TaggedFunctions.ARTIST_NAME));
        return artistDeductionStrategy.deduce();
    }

    @Override
    public TaggedArtist deduceArtist() {
        // A failed deduction is remembered by a shared empty reference and not retried; a
        // reference cleared by memory pressure leads to a fresh deduction.
        SoftReference<TaggedArtist> cached = deducedArtist;
        // The reference is read once into a local, so the sentinel check and the referent both
        // concern the same reference.
        TaggedArtist cachedArtist = referent(cached);
        // For the sentinel, cachedArtist is null, so a failed deduction returns null again without
        // redoing the lookups.
        if (cached == NO_DEDUCED_ARTIST || cachedArtist != null) {
            return cachedArtist;
        }
        TaggedArtist artist = null;
        synchronized (this) {
            cached = deducedArtist;
            cachedArtist = referent(cached);
            if (cached == NO_DEDUCED_ARTIST || cachedArtist != null) {
                return cachedArtist;
            }
            Iterable<String> albumArtists = doDeduceArtistNames();
            if (!Iterables.isEmpty(albumArtists)) {
                // The first deduced name becomes an ImmutableAlbumArtist with no model, albums or
                // storage nodes.
                artist = new ImmutableAlbumArtist(albumArtists.iterator().next());
            } else if (!getArtists().isEmpty()) {
                // Sorting track artists by name makes the pick stable for the same set; for
                // example, artists "Zed" and "Abe" give "Abe".
                List<TaggedArtist> sortedCopy = Ordering.natural().onResultOf(TaggedFunctions.ARTIST_NAME).sortedCopy(getArtists());
                LOG.warn("Using the first artist \"" + sortedCopy.iterator().next() + "\" from " + sortedCopy + ". This may not correlate in future");
                artist = sortedCopy.iterator().next();
            } else {
                artist = null;
                LOG.warn("Failed to deduce an album artist in " + tracks + " and " + getStorageNodes());
            }
            // Stores the sentinel on failure, so later calls return null at once instead of
            // repeating the lookups.
            deducedArtist = artist != null ? new SoftReference<TaggedArtist>(artist) : NO_DEDUCED_ARTIST;
        }
        // Logging happens after the lock is released.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Deduced artist for " + toString() + " to be " + artist);
        }
        return artist;
    }

    @Override
    public Collection<TaggedTrack> getTracks() {
        Collection<TaggedTrack> cachedTracks = referent(tracks);
        if (cachedTracks != null) {
            return cachedTracks;
        }
        synchronized (this) {
            cachedTracks = referent(tracks);
            if (cachedTracks != null) {
                return cachedTracks;
            }
            Collection<TaggedTrack> tracksLookedUp = getMusicModel().getAlbumMapper().retrieveTracksFor(this);
            tracks = new SoftReference<Collection<TaggedTrack>>(tracksLookedUp);
            return tracksLookedUp;
        }
    }

    @Override
    public Collection<TaggedTrack> getAllConceptualTracks() {
        Collection<TaggedTrack> cachedConceptualTracks = referent(conceptualTracks);
        if (cachedConceptualTracks != null) {
            return cachedConceptualTracks;
        }
        synchronized (this) {
            cachedConceptualTracks = referent(conceptualTracks);
            if (cachedConceptualTracks != null) {
                return cachedConceptualTracks;
            }
            Collection<TaggedTrack> conceptualTracksLookedUp = getMusicModel().getAlbumMapper().retrieveTracksForConceptualAlbum(this);
            conceptualTracks = new SoftReference<Collection<TaggedTrack>>(conceptualTracksLookedUp);
            return conceptualTracksLookedUp;
        }
    }

    /**
     * Creates a new album with the given artist as its only seeded track artist and album artists
     * left to load. Nothing cached on this instance carries over.
     */
    public CacheingTaggedAlbum by(ImmutableArtist immutableArtist) {
        return new CacheingTaggedAlbum(getMusicModel(), getName(), null, Collections.singleton(immutableArtist), getStorageNodesAsArray());
    }

    /**
     * The copy keeps the model and name but drops every cached or seeded value, so all data is
     * looked up again for the new nodes.
     */
    public CacheingTaggedAlbum in(StorageNode... nodes) {
        return new CacheingTaggedAlbum(getMusicModel(), getName(), nodes);
    }

    public CacheingTaggedAlbum in(Collection<StorageNode> nodes) {
        return new CacheingTaggedAlbum(getMusicModel(), getName(), nodes.toArray(new StorageNode[nodes.size()]));
    }

    /**
     * Recomputed on each call from getSiblingAlbums. Nodes shared by several siblings appear once
     * per sibling, because the list does not remove duplicates.
     */
    @Override
    public Collection<StorageNode> getAllStorageNodes() {
        Collection<StorageNode> nodes = new ArrayList<StorageNode>();
        Collection<TaggedAlbum> siblingAlbums = getSiblingAlbums();
        for (TaggedAlbum album : siblingAlbums) {
            nodes.addAll(album.getStorageNodes());
        }
        return nodes;
    }

    @Override
    public Tag getTag() {
        return CommonTags.ALBUM_NAME;
    }

    /**
     * Holds every album found in the parent of this album's storage nodes, whatever its name.
     */
    @Override
    public Collection<TaggedAlbum> getInclusiveSiblingAlbums() {
        Collection<TaggedAlbum> cachedInclusiveSiblingAlbums = referent(inclusiveSiblingAlbums);
        if (cachedInclusiveSiblingAlbums != null) {
            return cachedInclusiveSiblingAlbums;
        }
        synchronized (this) {
            cachedInclusiveSiblingAlbums = referent(inclusiveSiblingAlbums);
            if (cachedInclusiveSiblingAlbums != null) {
                return cachedInclusiveSiblingAlbums;
            }
            Collection<TaggedAlbum> siblingsLookedUp = getMusicModel().getAlbumMapper().retrieveAlbumsInStorageNodeParent(getStorageNodes());
            inclusiveSiblingAlbums = new SoftReference<Collection<TaggedAlbum>>(siblingsLookedUp);
            return siblingsLookedUp;
        }
    }

    /**
     * Tries album artists first, then track artists, and finally an already-deduced artist. It
     * reads the cached deduction rather than calling deduceArtist, because deduceArtist reaches
     * this method itself through getAllStorageNodes.
     */
    @Override
    public Collection<TaggedAlbum> getSiblingAlbums() {
        Collection<TaggedArtist> artists = getAlbumArtists();
        if (artists.isEmpty()) {
            artists = getArtists();
        }
        TaggedArtist cachedDeducedArtist = referent(deducedArtist);
        if (artists.isEmpty() && cachedDeducedArtist != null) {
            artists = Collections.singleton(cachedDeducedArtist);
        }
        if (artists.isEmpty()) {
            if (LOG.isInfoEnabled()) {
                LOG.warn("Couldn't deduce artist for " + getName());
            }
            return Collections.emptySet();
        } else {
            // Joins albums with this name by each artist with same-named albums in the parent of
            // this album's nodes. The ImmutableSet removes duplicates, and nothing is cached.
            Iterable<TaggedAlbum> albumsFromArtists = Iterables.concat(Iterables.transform(artists, new Function<TaggedArtist, Collection<TaggedAlbum>>() {
                @Override
                public Collection<TaggedAlbum> apply(TaggedArtist input) {
                    return getMusicModel().getAlbumMapper().retrieveAlbums(input, CacheingTaggedAlbum.this.getName());
                }
            }));
            return ImmutableSet.<TaggedAlbum>builder()
                    .addAll(albumsFromArtists)
                    .addAll(Iterables.filter(getMusicModel().getAlbumMapper().retrieveAlbumsInStorageNodeParent(getStorageNodes()), TaggedPredicates.nameIs(getName())))
                    .build();
        }
    }

    @Override
    public Collection<TaggedYear> getYear() {
        Collection<TaggedYear> cachedYears = referent(years);
        if (cachedYears != null) {
            return cachedYears;
        }
        synchronized (this) {
            cachedYears = referent(years);
            if (cachedYears != null) {
                return cachedYears;
            }
            // Same lazy soft-reference pattern as the other getters, looked up through the album
            // mapper.
            Collection<TaggedYear> yearsLookedUp = getMusicModel().getAlbumMapper().retrieveYear(this);
            years = new SoftReference<Collection<TaggedYear>>(yearsLookedUp);
            return yearsLookedUp;
        }
    }

    @Override
    public Collection<TaggedGenre> getGenre() {
        Collection<TaggedGenre> cachedGenre = referent(genre);
        if (cachedGenre != null) {
            return cachedGenre;
        }
        synchronized (this) {
            cachedGenre = referent(genre);
            if (cachedGenre != null) {
                return cachedGenre;
            }
            // Same lazy soft-reference pattern as the other getters, looked up through the album
            // mapper.
            Collection<TaggedGenre> genreLookedUp = getMusicModel().getAlbumMapper().retrieveGenre(this);
            genre = new SoftReference<Collection<TaggedGenre>>(genreLookedUp);
            return genreLookedUp;
        }
    }

    @Override
    public Option<? extends TaggedAlbum> getTaggedAlbum() {
        // Returns itself instead of the base class's mapper lookup of albums in the storage node.
        return Option.some(this);
    }

    @Override
    public String toString() {
        // Reads the references directly so printing never triggers a load. A field never set
        // prints null, while a cleared referent prints an empty collection; artist lists are cut
        // to 5 entries and track lists to 200.
        return new ToStringBuilder(this, ToStringStyles.DEFAULT_SIMPLE_CLASS_NAME)
                .append(getName())
                .append("defined in", getStorageNodes())
                .append("deduced artist", referent(deducedArtist))
                .append("artists", artists != null ? toStringCollectionLimit(artists.get(), 5) : null)
                .append("album artists", albumArtists != null ? toStringCollectionLimit(albumArtists.get(), 5) : null)
                .append("tracks", tracks != null ? toStringCollectionLimit(tracks.get(), 200) : null)
                .append("conceptual tracks", conceptualTracks != null ? toStringCollectionLimit(conceptualTracks.get(), 200) : null)
                .toString();
    }


    private <T> Iterable<T> toStringCollectionLimit(Iterable<T> collection, int limit) {
        return null != collection ? Iterables.limit(collection, limit) : ImmutableSet.<T>of();
    }
}
