/*
 * Represents an album as a name plus the storage nodes that hold it, and answers questions about
 * its artists, tracks, years, genres and related albums by querying the model's album and artist
 * mappers. Each answer is kept in a soft reference. Every cached getter checks its reference, then
 * checks again under the lock on this before querying, so a concurrent miss normally costs one
 * lookup and memory pressure only forces a repeat query. deduceArtist reaches getSiblingAlbums
 * through doDeduceArtistNames and getAllStorageNodes, and getSiblingAlbums reads the artist
 * caches. by and in build new albums with fresh caches.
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
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.model.CommonTags;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public class CacheingTaggedAlbum extends MusicModelNamedImpl implements TaggedAlbum
{
    private static final Logger LOG = Logger.getLogger(CacheingTaggedAlbum.class);
    /**
     * Sentinel for a deduction that found nothing. It is created with no referent, so its get()
     * returns null, and deduceArtist tells it apart from a cleared reference only by identity.
     */
    private static final SoftReference<TaggedArtist> NO_DEDUCED_ARTIST = new SoftReference<TaggedArtist>(null);
    /**
     * A null field means the value was never loaded and a null get() means the collector dropped
     * it; either one triggers a new lookup. Being transient, these caches are left out of Java
     * serialization.
     */
    private transient SoftReference<Collection<TaggedArtist>> albumArtists;
    private transient SoftReference<TaggedArtist> deducedArtist;
    private transient SoftReference<Collection<TaggedArtist>> artists;
    private transient SoftReference<Collection<TaggedAlbum>> inclusiveSiblingAlbums;
    private transient SoftReference<Collection<TaggedTrack>> conceptualTracks;
    private transient SoftReference<Collection<TaggedTrack>> tracks;
    private transient SoftReference<Collection<TaggedYear>> years;
    private transient SoftReference<Collection<TaggedGenre>> genre;

    public CacheingTaggedAlbum(String name, StorageNode... nodes)
    {
        // No model is passed, so any method that goes through getMusicModel() dereferences null
        // and throws a NullPointerException.
        this(null, name, nodes);
    }
    
    public CacheingTaggedAlbum(TaggedModel model, String name, StorageNode... nodes)
    {
        this(model, name, null, null, nodes);
    }
    
    /**
     * Pre-cached artists are copied into immutable sets, which drops duplicates and rejects null
     * elements. Passing null leaves that cache empty, so the first getter call queries the mapper.
     */
    public CacheingTaggedAlbum(final TaggedModel model, String name, 
                    Iterable<? extends TaggedArtist> preCachedAlbumArtist, Iterable<? extends TaggedArtist> preCachedArtist, StorageNode... nodes)
    {
        super(model, name, nodes);
        this.albumArtists = preCachedAlbumArtist == null ? null : new SoftReference<Collection<TaggedArtist>>(ImmutableSet.copyOf(preCachedAlbumArtist));
        this.artists = preCachedArtist == null ? null : new SoftReference<Collection<TaggedArtist>>(ImmutableSet.copyOf(preCachedArtist)); 
    }

    @Override
    public Collection<TaggedArtist> getAlbumArtists()
    {
        // The unsynchronized check lets a cache hit skip the lock; the second check inside the
        // block stops two threads that both missed from querying twice.
        if(albumArtists == null || albumArtists.get() == null)
        {
            synchronized (this)
            {
                if(albumArtists == null || albumArtists.get() == null)
                {
                    // Album artists come from the album mapper for the album as a whole, unlike
                    // getArtists, which asks the artist mapper about a single node.
                    Collection<TaggedArtist> albumArtistsLookedUp = getMusicModel().getAlbumMapper().retrieveAlbumArtistFor(this);
                    albumArtists = new SoftReference<Collection<TaggedArtist>>(albumArtistsLookedUp);
                    return albumArtistsLookedUp;
                }
            }
        }
        return albumArtists.get();
    }

    @Override
    public Collection<TaggedArtist> getArtists()
    {
        if(artists == null || artists.get() == null)
        {
            synchronized (this)
            {
                if(artists == null || artists.get() == null)
                {
                    // Only the first storage node is consulted, so artists tagged only on other
                    // nodes are not seen; with no nodes, next() throws NoSuchElementException.
                    Collection<TaggedArtist> artistsLookedUp = getMusicModel().getArtistMapper().retrieve(getStorageNodes().iterator().next());
                    artists = new SoftReference<Collection<TaggedArtist>>(artistsLookedUp);
                    return artistsLookedUp;
                }
            }
        }
        return artists.get();
    }
    
    /**
     * Gives AlbumArtistDeductionStrategy two streams of names covering every node of every sibling
     * album: the track artists of all nodes, and, per node, the album artists whose names contain
     * a non-whitespace character. The node count, duplicates included, is passed with the track
     * artists. Iterables.transform and Collections2.filter are lazy views, so the per-node
     * album-artist lookups run only when deduce() iterates them.
     */
    private Iterable<String> doDeduceArtistNames()
    {
        Collection<StorageNode> sns = getAllStorageNodes();
        
        List<TaggedArtist> artists = Lists.newArrayList();
        Collection<TaggedArtist> taggedArtists = getMusicModel().getArtistMapper().retrieve( Iterables.toArray(sns, StorageNode.class));
        artists.addAll(taggedArtists);
        
        class AlbumArtistForStorageNode implements Function<StorageNode, Collection<TaggedArtist>>
        {
            @Override
            public Collection<TaggedArtist> apply(StorageNode input)
            {
                return Collections2.filter(getMusicModel().getArtistMapper().retrieveAlbumArtistIn(ImmutableList.of(input)), TaggedPredicates.HAS_NON_WHITESPACE_NAME);
            }
        }
        AlbumArtistDeductionStrategy artistDeductionStrategy = AlbumArtistDeductionStrategy.
                withAlbumArtists(Iterables.transform(Iterables.concat( Iterables.transform(sns, new AlbumArtistForStorageNode())), TaggedFunctions.ARTIST_NAME)).
                    withTrackArtists(sns.size(), Iterables.transform(artists, TaggedFunctions.ARTIST_NAME));

        return artistDeductionStrategy.deduce();
    }

    @Override
    public TaggedArtist deduceArtist()
    {
        // A failed deduction is remembered by a shared empty reference and not retried; a
        // reference cleared by memory pressure leads to a fresh deduction.
        SoftReference<TaggedArtist> cached = deducedArtist;
        TaggedArtist cachedArtist = cached != null ? cached.get() : null;
        if(cached == NO_DEDUCED_ARTIST || cachedArtist != null)
            return cachedArtist;
        
        TaggedArtist artist = null;
        synchronized (this)
        {
            cached = deducedArtist;
            cachedArtist = cached != null ? cached.get() : null;
            if(cached == NO_DEDUCED_ARTIST || cachedArtist != null)
                return cachedArtist;
            
            Iterable<String> albumArtists = doDeduceArtistNames();
            
            // The strategy's first name wins and is wrapped in a freshly built
            // ImmutableAlbumArtist rather than taken from the mapper.
            if(!Iterables.isEmpty(albumArtists))
                artist = new ImmutableAlbumArtist(albumArtists.iterator().next());
            else if (!getArtists().isEmpty())
            {
                // Sorting by name, ascending, makes the fallback repeatable for a given artist
                // set: artists named Zed and Abba yield Abba, whatever order getArtists returned
                // them in.
                List <TaggedArtist> sortedCopy = Ordering.natural().onResultOf(TaggedFunctions.ARTIST_NAME).sortedCopy(getArtists());
            
                LOG.warn("Using the first artist \"" + sortedCopy.iterator().next() + "\" from " + sortedCopy + ". This may not correlate in future");
                artist = sortedCopy.iterator().next();
            }
            else 
            {
                artist = null;
                LOG.warn("Failed to deduce an album artist in " + tracks + " and " + getStorageNodes());
            }
            // A null result is stored as the shared sentinel, not as a soft reference to null, and
            // this is what lets the identity checks above recognise a failed deduction.
            deducedArtist = artist != null ? new SoftReference<TaggedArtist>(artist) : NO_DEDUCED_ARTIST;
        }
        // toString reads the cache fields without triggering lookups, so this debug line adds no
        // mapper queries.
        if (LOG.isDebugEnabled())
            LOG.debug("Deduced artist for " + this.toString() + " to be " + artist);
        
        return artist;
    }

    @Override
    public Collection<TaggedTrack> getTracks()
    {
        if(tracks != null && tracks.get() != null)
            return tracks.get();
        else
        {
            synchronized (this)
            {
                if(tracks != null && tracks.get() != null)
                    return tracks.get();
                else
                {
                    Collection<TaggedTrack> tracksLookedUp = getMusicModel().getAlbumMapper().retrieveTracksFor(this);
                    tracks = new SoftReference<Collection<TaggedTrack>>(tracksLookedUp);
                    return tracksLookedUp;
                }
            }
        }
    }
    
    @Override
    public Collection<TaggedTrack> getAllConceptualTracks()
    {
        if (conceptualTracks != null && conceptualTracks.get() != null)
        {
            return conceptualTracks.get();
        }
        else
        {
            synchronized (this)
            {
                if (conceptualTracks != null && conceptualTracks.get() != null)
                    return conceptualTracks.get();
                else
                {
                    // Conceptual tracks come from a separate mapper query and are cached apart
                    // from getTracks, so either one may be loaded while the other is not.
                    Collection<TaggedTrack> conceptualTracksLookedUp = getMusicModel().getAlbumMapper().retrieveTracksForConceptualAlbum(this);
                    conceptualTracks = new SoftReference<Collection<TaggedTrack>>(conceptualTracksLookedUp);
                    return conceptualTracksLookedUp;
                }
            }
        }
    }


    
    /**
     * Returns a copy with the same model, name and nodes whose track-artist cache is seeded with
     * the given artist. Album artists are still looked up, and none of this instance's other
     * caches carry over.
     */
    public CacheingTaggedAlbum by(ImmutableArtist immutableArtist)
    {
        return new CacheingTaggedAlbum(getMusicModel(), getName(), null, Collections.singleton(immutableArtist), getStorageNodesAsArray());
    }
    /**
     * Both in overloads keep the model and name, replace the nodes, and start with every cache
     * empty.
     */
    public CacheingTaggedAlbum in(StorageNode... nodes)
    {
        return new CacheingTaggedAlbum(getMusicModel(), getName(), nodes);
    }
    public CacheingTaggedAlbum in(Collection<StorageNode> nodes)
    {
        // The collection is copied into a new array, so later changes to it do not alter the new
        // album's nodes.
        return new CacheingTaggedAlbum(getMusicModel(), getName(), nodes.toArray(new StorageNode[nodes.size()]));
    }

    @Override
    public Collection<StorageNode> getAllStorageNodes()
    {
        // Concatenates the nodes of every sibling album into a list and keeps duplicates when
        // albums share a node. If getSiblingAlbums finds no artist, the result is empty.
        Collection<StorageNode> nodes = new ArrayList<StorageNode>(); 
        Collection<TaggedAlbum> siblingAlbums = getSiblingAlbums();
        for (TaggedAlbum album : siblingAlbums)
        {
            nodes.addAll(album.getStorageNodes());
        }
        return nodes;
    }

    @Override
    public Tag getTag()
    {
        return CommonTags.ALBUM_NAME;
    }
    
    @Override
    public Collection<TaggedAlbum> getInclusiveSiblingAlbums()
    {
        // Unlike getSiblingAlbums, this caches every album in the parent of the storage nodes,
        // with no name filter and no artist query.
        if(inclusiveSiblingAlbums != null && inclusiveSiblingAlbums.get() != null)
            return inclusiveSiblingAlbums.get();
        else
        {
            synchronized (this)
            {
                if(inclusiveSiblingAlbums != null && inclusiveSiblingAlbums.get() != null)
                    return inclusiveSiblingAlbums.get();
                else
                {
                    Collection<TaggedAlbum> siblingsLookedUp = getMusicModel().getAlbumMapper().retrieveAlbumsInStorageNodeParent(getStorageNodes());
                    inclusiveSiblingAlbums = new SoftReference<Collection<TaggedAlbum>>(siblingsLookedUp);
                    return siblingsLookedUp;
                }
            }
        }
    }
    
    /**
     * 
     * @return Albums that this one sits with (including itself): the albums of the same name by its first artist,
     *         plus the albums of the same name in the parent of its storage nodes
     */
    @Override
    public Collection<TaggedAlbum> getSiblingAlbums()
    {
        // Artists are tried in order: album artists, then track artists, then a previously deduced
        // artist. Only the deduced-artist cache is read; calling deduceArtist here would loop,
        // because deduction reaches this method through getAllStorageNodes. The failure sentinel
        // has no referent, so it counts as absent.
        Collection<TaggedArtist> artists = getAlbumArtists();
        if(artists.isEmpty())
            artists = getArtists();
        if(artists.isEmpty())
        {
            if(deducedArtist != null && deducedArtist.get() != null)
                artists = Collections.singleton(deducedArtist.get());
        }
        if(artists.isEmpty())
        {
            if(LOG.isInfoEnabled())
                LOG.info("Couldn't deduce artist for " + getName());
            return Collections.<TaggedAlbum>emptySet();
        }
        // Only the first artist is used. The immutable set merges both lookups and drops albums
        // that are equal by name and nodes, so an album returned by both queries appears once.
        return ImmutableSet.<TaggedAlbum>builder().
                addAll(getMusicModel().getAlbumMapper().retrieveAlbums(artists.iterator().next(), getName())).
                addAll(Iterables.filter(getMusicModel().getAlbumMapper().retrieveAlbumsInStorageNodeParent(getStorageNodes()), TaggedPredicates.nameIs(getName()))).
                build();
    }

    @Override
    public Collection<TaggedYear> getYear()
    {
        if(years != null && years.get() != null)
            return years.get();
        else
        {
            synchronized (this)
            {
                if(years != null && years.get() != null)
                    return years.get();
                else
                {
                    // Years and genres follow the same double-checked soft-cache pattern, each
                    // tied to its own album-mapper query.
                    Collection<TaggedYear> yearsLookedUp = getMusicModel().getAlbumMapper().retrieveYear(this);
                    years = new SoftReference<Collection<TaggedYear>>(yearsLookedUp);
                    return yearsLookedUp;
                }
            }
        }
    }

    @Override
    public Collection<TaggedGenre> getGenre()
    {
        if(genre != null && genre.get() != null)
            return genre.get();
        else
        {
            synchronized (this)
            {
                if(genre != null && genre.get() != null)
                    return genre.get();
                else
                {
                    Collection<TaggedGenre> genreLookedUp = getMusicModel().getAlbumMapper().retrieveGenre(this);
                    genre = new SoftReference<Collection<TaggedGenre>>(genreLookedUp);
                    return genreLookedUp;
                }
            }
        }
    }

    
    @Override
    public Option<? extends TaggedAlbum> getTaggedAlbum()
    {
        // Replaces the parent's mapper lookup, because an album is its own tagged album.
        return Option.some(this);
    }

    @Override
    public String toString()
    {
        // Reads the cache fields directly rather than through the getters, so printing never
        // triggers a lookup. A never-loaded cache prints null and a cleared one prints an empty
        // set. At most 5 artists and 200 tracks are shown.
        return new ToStringBuilder(this, ToStringStyles.DEFAULT_SIMPLE_CLASS_NAME).
                    append(getName()).
                    append("defined in", getStorageNodes()).
                    append("deduced artist", deducedArtist != null ? deducedArtist.get() : null).
                    append("artists", artists != null ? toStringCollectionLimit(artists.get(), 5) : null).
                    append("album artists", albumArtists != null ? toStringCollectionLimit(albumArtists.get(), 5) : null).
                    append("tracks", tracks != null ? toStringCollectionLimit(tracks.get(), 200) : null).
                    append("conceptual tracks", conceptualTracks!= null ? toStringCollectionLimit(conceptualTracks.get(), 200) : null).
                    toString();
    }

    private <T> Iterable<T> toStringCollectionLimit(final Iterable<T> collection, int limit)
    {
        return collection != null ? Iterables.limit(collection, limit) : ImmutableSet.<T>of();
    }
}
