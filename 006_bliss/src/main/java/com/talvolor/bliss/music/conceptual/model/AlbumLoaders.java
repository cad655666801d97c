/*
 * Factories for the loaders that a LazyLoadAlbum uses to fetch tag values, artists, tracks and
 * storage nodes when it needs them. Two loaders read from storage nodes, either a fixed list or
 * the nodes of a set of tracks, and share tag lookup and artist deduction in an abstract base. A
 * third reads genre, year, artists and tracks from a tagged model, and the null loader returns
 * empty results. tracksChanged gives the loader to use after the tracks change: the storage-node
 * loaders build a new loader, while the tag-store and null loaders return themselves. The two
 * storage-node loaders serialise only through proxy classes.
 */
package com.talvolor.bliss.music.conceptual.model;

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
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.model.StorageNodeFunctions;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

public class AlbumLoaders 
{
    /**
     * The nodes are copied into an immutable list when the loader is built.
     */
    public static LazyLoadAlbum.AlbumLoader fromStorageNodes(
            final Iterable<? extends StorageNode> storageNodes)
    {
        return new AlbumLoaderFromProvidedStorageNodes(storageNodes);
    }
    
    /**
     * Keeps the given iterable as passed; the storage nodes are worked out from it again on every
     * call.
     */
    public static LazyLoadAlbum.AlbumLoader fromTracks(
            final Iterable<? extends Track> tracks)
    {
        return new AlbumLoaderFromTracks(tracks);
    }

    public static LazyLoadAlbum.AlbumLoader fromTagStore(
            final TagStoreFacadeData<TaggedAlbum> tagStoreData)
    {
        return new TagStoreAlbumLoader(tagStoreData);
    }

    /**
     * Subclasses supply getStorageNodes; tag values, artists and tracks are all derived from it
     * here.
     */
    protected abstract static class AlbumLoaderFromStorageNodes
            implements LazyLoadAlbum.AlbumLoader
    {
        @Override
        public Iterable<String> load(final Tag tag) 
        {
            // Keeps nodes that exist and support the tag, reads the tag's property from each and
            // drops nulls. The result holds the values of whatever tag is passed. It is a lazy
            // view, evaluated again on each iteration, and duplicates are kept, so three tracks
            // with the same value give that value three times.
            final Iterable<String> allDiscNumbers = 
                    Iterables.filter(Iterables.transform(
                    Iterables.filter(Iterables.filter(
                    getStorageNodes(), StorageNodePredicates.EXISTS), 
                    StorageNodePredicates.supports(tag)), StorageNodeFunctions.property(tag)), Predicates.notNull());
            
            return allDiscNumbers;
        }
        
        @Override
        public Iterable<? extends Artist> loadArtists()
        {
            // The track count passed to the deduction strategy is the size of all storage nodes,
            // including ones that do not exist or lack the tag, while the artist values come only
            // from nodes that pass both filters. Each deduced string becomes an artist through
            // ArtistFunctions.FOR_STRING.
            return Iterables.transform(
                    AlbumArtistDeductionStrategy
                        .withAlbumArtists(load(CommonTags.ALBUM_ARTIST))
                        .withTrackArtists(
                                Iterables.size(getStorageNodes()), 
                                load(CommonTags.ARTIST)).deduce(), ArtistFunctions.FOR_STRING);
        }
        
        @Override
        public Iterable<? extends Track> loadTracks()
        {
            return Tracks.forStorageNodes(getStorageNodes());
        }
    }
    
    private final static class AlbumLoaderFromProvidedStorageNodes 
            extends AlbumLoaderFromStorageNodes
            implements Serializable
    {
        private final Iterable<? extends StorageNode> storageNodes;

        AlbumLoaderFromProvidedStorageNodes(final Iterable<? extends StorageNode> storageNodes)
        {
            this.storageNodes = ImmutableList.copyOf(storageNodes);
        }

        /**
         * Serialisation writes a proxy that holds an immutable copy of the nodes; the proxy's
         * readResolve rebuilds the loader through the normal constructor.
         */
        private Object writeReplace() throws ObjectStreamException
        {
            return new AlbumLoaderFromProvidedStorageNodesSerialisationProxy(
                    ImmutableList.copyOf(this.storageNodes));
        }

        /**
         * Rejects a stream that holds this class directly instead of its proxy, so the loader can
         * only be rebuilt by the proxy's readResolve.
         */
        @SuppressWarnings("unused")
        private void readObject(ObjectInputStream stream)
                throws InvalidObjectException
        {
            throw new InvalidObjectException(
                    new StringBuilder(AlbumLoaderFromProvidedStorageNodesSerialisationProxy.class.getSimpleName())
                            .append(" required")
                            .toString());
        }

        /**
         * Serialisation proxy for AlbumLoaderFromProvidedStorageNodes.
         */
        static class AlbumLoaderFromProvidedStorageNodesSerialisationProxy
                implements Serializable
        {
            protected final Iterable<StorageNode> storageNodes;

            public AlbumLoaderFromProvidedStorageNodesSerialisationProxy(
                    Iterable<StorageNode> storageNodes)
            {
                this.storageNodes = storageNodes;
            }

            @SuppressWarnings("unused")
            private Object readResolve() throws ObjectStreamException
            {
                return new AlbumLoaderFromProvidedStorageNodes(this.storageNodes);
            }

        }

        @Override
        public Iterable<? extends Artist> loadArtists()
        {
            // Uses the inherited filtering and album artist deduction over this loader's storage
            // nodes.
            return super.loadArtists();
        }

        @Override
        public Iterable<? extends StorageNode> getStorageNodes()
        {
            return this.storageNodes;
        }

        @Override
        public LazyLoadAlbum.AlbumLoader tracksChanged(Iterable<? extends Track> tracks)
        {
            // Builds a new loader of the same kind from the storage nodes of the given tracks,
            // flattened in track order.
            return new AlbumLoaderFromProvidedStorageNodes(Iterables.concat(Iterables.transform(tracks, com.talvolor.bliss.model.TrackFunctions.STORAGE_NODES)));
        }
    }

    private final static class AlbumLoaderFromTracks 
            extends AlbumLoaderFromStorageNodes
            implements Serializable
    {
        private final Iterable<? extends Track> tracks;

        public AlbumLoaderFromTracks(Iterable<? extends Track> tracks)
        {
            this.tracks = tracks;
        }

        /**
         * The tracks are copied into an immutable list when written, so a lazy iterable is fixed
         * at that point.
         */
        private Object writeReplace() throws ObjectStreamException
        {
            return new AlbumLoaderFromTracksSerialisationProxy(ImmutableList.copyOf(this.tracks));
        }

        @SuppressWarnings("unused")
        private void readObject(ObjectInputStream stream)
                throws InvalidObjectException
        {
            throw new InvalidObjectException(
                    new StringBuilder(AlbumLoaderFromTracksSerialisationProxy.class.getSimpleName())
                            .append(" required")
                            .toString());
        }

        private static final class AlbumLoaderFromTracksSerialisationProxy implements Serializable
        {
            private final Iterable<? extends Track> tracks;

            public AlbumLoaderFromTracksSerialisationProxy(Iterable<? extends Track> tracks)
            {
                this.tracks = tracks;
            }
            
            @SuppressWarnings("unused")
            private Object readResolve() throws ObjectStreamException
            {
                return new AlbumLoaderFromTracks(this.tracks);
            }
        }

        @Override
        public Iterable<? extends Track> loadTracks()
        {
            return this.tracks;
        }

        @Override
        public Iterable<StorageNode> getStorageNodes()
        {
            // Computed again from the tracks on every call, so it reflects their current storage
            // nodes.
            return Iterables.concat(Iterables.transform(this.tracks, com.talvolor.bliss.model.TrackFunctions.STORAGE_NODES));
        }

        @Override
        public LazyLoadAlbum.AlbumLoader tracksChanged(Iterable<? extends Track> tracks)
        {
            return new AlbumLoaderFromTracks(tracks);
        }
    }
    
    private final static class TagStoreAlbumLoader implements LazyLoadAlbum.AlbumLoader
    {
        private final TagStoreFacadeData<TaggedAlbum> tagStoreData;

        public TagStoreAlbumLoader(TagStoreFacadeData<TaggedAlbum> tagStoreFacadeData)
        {
            this.tagStoreData = tagStoreFacadeData;
        }

        @Override
        public Iterable<String> load(Tag tag)
        {
            // Only genre and year are available from the tag store
            if (tag.equals(CommonTags.GENRE))
            {
                // The values are the names of the tagged genres, collected into an immutable set,
                // so repeated names collapse, unlike the storage-node loaders.
                return ImmutableSet.copyOf(
                        Collections2.transform(
                      this.tagStoreData
                        .getTaggedModel()
                        .getAlbumMapper()
                        .retrieveGenre(this.tagStoreData.getTagged()), TaggedFunctions.NAME));
            }
            else if (tag.equals(CommonTags.YEAR))
            {
                return ImmutableSet.copyOf(
                        Collections2.transform(
                        this.tagStoreData
                        .getTaggedModel()
                        .getAlbumMapper()
                        .retrieveYear(this.tagStoreData.getTagged()), TaggedFunctions.NAME));
            }

            // Every other tag gives an empty list.
            return ImmutableList.of();
        }

        @Override
        public Iterable<? extends Artist> loadArtists()
        {
            // Gives at most one artist: an empty list when deduceArtist returns null, otherwise a
            // facade over the deduced artist.
            TaggedArtist deduceArtist = this.tagStoreData.getTagged().deduceArtist();
            
            return deduceArtist != null ? ImmutableList.of((Artist)new ArtistTagStoreFacade(this.tagStoreData.getTaggedModel(), deduceArtist))
                    : ImmutableList.<Artist>of();
        }

        @Override
        public Iterable<? extends Track> loadTracks()
        {
            // A new list with one facade per conceptual track is built on every call.
            Collection<Track> tracks = Lists.newArrayList();
            for (TaggedTrack taggedTrack : this.tagStoreData.getTagged().getAllConceptualTracks())
            {
                tracks.add(new TrackTagStoreFacade(this.tagStoreData.getTaggedModel(), taggedTrack));
            }
            
            return tracks;
        }

        @Override
        public LazyLoadAlbum.AlbumLoader tracksChanged(Iterable<? extends Track> tracks)
        {
            // Track changes are ignored; data always comes from the tag store
            return this;
        }

        @Override
        public Iterable<StorageNode> getStorageNodes()
        {
            // Gathers the storage nodes of every conceptual track in order, keeping duplicates,
            // into a new list on each call.
            Collection<StorageNode> sns = Lists.newArrayList();
            for (TaggedTrack taggedTrack : this.tagStoreData.getTagged().getAllConceptualTracks())
            {
                sns.addAll(taggedTrack.getStorageNodes());
            }
            
            return sns;
        }
    }

    /**
     * A single shared instance with a private constructor; every method returns an empty list, and
     * tracksChanged returns the same instance.
     */
    public static final class NullAlbumLoader 
            implements LazyLoadAlbum.AlbumLoader
    {
        public static final NullAlbumLoader INSTANCE = new NullAlbumLoader();
        
        private NullAlbumLoader()
        {
            
        }
        
        @Override
        public Iterable<String> load(Tag tag)
        {
            return ImmutableList.of();
        }

        @Override
        public Iterable<? extends StorageNode> getStorageNodes()
        {
            return ImmutableList.of();
        }

        @Override
        public Iterable<? extends Artist> loadArtists()
        {
            return ImmutableList.of();
        }

        @Override
        public Iterable<? extends Track> loadTracks()
        {
            return ImmutableList.of();
        }

        @Override
        public LazyLoadAlbum.AlbumLoader tracksChanged(Iterable<? extends Track> tracks)
        {
            return this;
        }
    }
}
