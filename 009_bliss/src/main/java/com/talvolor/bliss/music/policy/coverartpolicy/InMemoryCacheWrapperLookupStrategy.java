/*
 * Caches cover art lookup results from a wrapped strategy in memory, with each entry living for 20
 * seconds. lookupResults turns each AlbumQuery into a key. The key pairs the album, or the tracks
 * when no album is present, with the set of constraints taken from the requested properties. On a
 * miss it calls the supplied strategy, clears any cached entries for the same release, and then
 * stores an immutable copy of the results. After each miss at most one constraint set per release
 * stays cached. Serialisation writes only the supplier, so a deserialised instance starts with an
 * empty cache.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.info.AlbumQuery;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.PropertyConstraints;
import com.talvolor.bliss.music.info.PropertyFunctions;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupException;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;
import com.talvolor.util.Option;
import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.MapMaker;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class InMemoryCacheWrapperLookupStrategy implements WebCoverArtLookupStrategy, Serializable {

    private static final Logger LOG = Logger.getLogger(InMemoryCacheWrapperLookupStrategy.class);

    /**
     * The supplier is resolved through get() on every cache miss and every getName call, so the
     * supplier decides whether one strategy instance is reused.
     */
    private final Supplier<WebCoverArtLookupStrategy> wrapped;

    /**
     * Base for cache keys: subclasses define equality on the release together with the
     * constraints, while descriptionEquals matches on the release alone so cleanup can drop every
     * entry for a release whatever its constraints.
     */
    private static abstract class ReleaseConstraintPair {
        protected final Set<PropertyConstraints> constraints;

        public ReleaseConstraintPair(Set<PropertyConstraints> constraints) {
            this.constraints = constraints;
        }

        protected abstract boolean descriptionEquals(ReleaseDescription releaseDesc);
    }

    private static class AlbumConstraintPair extends ReleaseConstraintPair {
        private final Album album;

        private AlbumConstraintPair(Album album, Set<PropertyConstraints> constraints) {
            super(constraints);
            this.album = album;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof AlbumConstraintPair)) {
                return false;
            }
            AlbumConstraintPair compare = (AlbumConstraintPair) obj;
            return new EqualsBuilder()
                .append(this.album, compare.album)
                .append(this.constraints, compare.constraints)
                .isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                .append(this.album)
                .append(this.constraints)
                .toHashCode();
        }

        @Override
        protected boolean descriptionEquals(ReleaseDescription releaseDesc) {
            // Only a description with a populated album can match, so a description holding only
            // tracks returns false here.
            if (releaseDesc.getAlbum().populated() && releaseDesc.getAlbum().get().equals(album)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return new StringBuilder()
                .append(getClass().getSimpleName())
                .append(":")
                .append(ModelUtils.getAlbumByArtistString(album))
                .append(" with ")
                .append(Joiner.on(",").join(constraints))
                .toString();
        }
    }


    private static class TracksConstraintPair extends ReleaseConstraintPair {
        private final Iterable<Track> tracks;

        private TracksConstraintPair(Iterable<Track> tracks, Set<PropertyConstraints> constraints) {
            super(constraints);
            this.tracks = tracks;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof TracksConstraintPair)) {
                return false;
            }
            TracksConstraintPair compare = (TracksConstraintPair) obj;
            return new EqualsBuilder()
                .append(this.tracks, compare.tracks)
                .append(this.constraints, compare.constraints)
                .isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                .append(this.tracks)
                .append(this.constraints)
                .toHashCode();
        }

        @Override
        protected boolean descriptionEquals(ReleaseDescription releaseDesc) {
            // Whether this matches depends on the equals of the Iterable returned by getTracks
            // against the stored tracks.
            return releaseDesc.getTracks().equals(tracks);
        }

        @Override
        public String toString() {
            return new StringBuilder()
                .append(getClass().getSimpleName())
                .append(":")
                .append(tracks)
                .append(" with ")
                .append(Joiner.on(",").join(constraints))
                .toString();
        }
    }
    
    /**
     * Transient because it is rebuilt empty on deserialisation; entries are removed 20 seconds
     * after creation, and reads go straight to the concurrent map without the lock used for
     * writes.
     */
    private final transient Map<ReleaseConstraintPair, Collection<CoverArtResult>> cache =
        new MapMaker()
            .concurrencyLevel(5)
            .expiration(20, TimeUnit.SECONDS)
            .makeMap();

    public InMemoryCacheWrapperLookupStrategy(Supplier<WebCoverArtLookupStrategy> lookupStrategy) {
        this.wrapped = lookupStrategy;
    }

    /**
     * Puts the proxy into the stream in place of this object, so the cache map is never written
     * and only the supplier must be serialisable.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new CacheWrapperLookupStrategySerialisationProxy(wrapped);
    }

    /**
     * Serialises only the wrapped strategy; a fresh cache is created on deserialisation.
     */
    private static final class CacheWrapperLookupStrategySerialisationProxy implements Serializable {
        private final Supplier<WebCoverArtLookupStrategy> wrapped;

        public CacheWrapperLookupStrategySerialisationProxy(Supplier<WebCoverArtLookupStrategy> wrapped) {
            this.wrapped = wrapped;
        }

        /**
         * Goes through the public constructor, so the rebuilt instance gets its own new, empty
         * cache.
         */
        private Object readResolve() throws ObjectStreamException {
            return new InMemoryCacheWrapperLookupStrategy(wrapped);
        }
    }

    @Override
    public Iterable<CoverArtResult> lookupResults(
        AlbumQuery query, HttpClientConfiguration httpConfig)
        throws WebCoverArtLookupException {
        ReleaseConstraintPair albumConstraintsPair = createAlbumConstraintsPair(query);

        // A null result means the key was never cached or its entry has expired.
        Iterable<CoverArtResult> coverArtResults = this.cache.get(albumConstraintsPair);
        if (coverArtResults == null) {
            // The wrapped lookup runs outside the lock, so two threads missing on the same key may
            // both call it and the later put replaces the earlier one; a thrown
            // WebCoverArtLookupException propagates and nothing is cached.
            Iterable<CoverArtResult> lookupResults = this.wrapped.get().lookupResults(query, httpConfig);
            // Cleanup and put run together under the cache lock, so no other writer can slip in
            // between removing the old entries for this release and adding the new one.
            synchronized (this.cache) {
                // For example, a cached entry for an album with constraints {A} is dropped when
                // the same album is later queried with {A,B}, and then only the {A,B} key remains.
                cleanupCacheForAlbum(query.album);
                this.cache.put(albumConstraintsPair, ImmutableList.copyOf(lookupResults));
            }
            // The caller receives the wrapped strategy's own Iterable, while the cache keeps an
            // immutable copy.
            coverArtResults = lookupResults;
        }
        return coverArtResults;
    }

    private void cleanupCacheForAlbum(ReleaseDescription album) {
        Set<Map.Entry<ReleaseConstraintPair, Collection<CoverArtResult>>> entrySet = cache.entrySet();
        for (Iterator<Map.Entry<ReleaseConstraintPair, Collection<CoverArtResult>>> iterator = entrySet.iterator(); iterator.hasNext();) {
            Map.Entry<ReleaseConstraintPair, Collection<CoverArtResult>> entry = iterator.next();
            if (entry.getKey().descriptionEquals(album)) {
                iterator.remove();
            }
        }
    }

    private ReleaseConstraintPair createAlbumConstraintsPair(AlbumQuery query) {
        // The raw cast lets the query's included properties be viewed as Property<Object>, so that
        // PropertyFunctions.constraints() can be applied to each one.
        ImmutableList<Property<Object>> properties = (ImmutableList) ImmutableList.class.cast(ImmutableList.copyOf(query.incProps));
        // Flattens the constraints of all properties into one set, so property order and repeated
        // constraints don't change the key; queries whose properties give the same constraints
        // share a cache entry.
        final ImmutableSet<PropertyConstraints> constraints = ImmutableSet.copyOf(
            Iterables.concat(Iterables.transform(properties, PropertyFunctions.constraints())));

        // Keys on the album when the description holds one, otherwise on its tracks; the
        // TracksConstraintPair passed to getOrElse is built even when an album is present, because
        // Java evaluates the argument first.
        return query.album.getAlbum().map(
            new Option.Function<Album, ReleaseConstraintPair>() {
                @Override
                public ReleaseConstraintPair run(Album contained) {
                    return new AlbumConstraintPair(contained, constraints);
                }
            }).getOrElse(new TracksConstraintPair(query.album.getTracks(), constraints)
        );
    }

    @Override
    public String getName() {
        return this.wrapped.get().getName();
    }

    /**
     * The order is fixed at 0 and is not taken from the wrapped strategy.
     */
    public byte getOrder() {
        return 0;
    }
}
