/*
 * Represents a track backed by zero or more storage nodes. Track number and artists are read from
 * the nodes' tags on each call, unless a value has been set explicitly. The setters never change
 * the instance: each builds a new track through initForClone, which carries over the name, the
 * same node collection and any explicit overrides. Equality and hashing look only at the set of
 * storage nodes. Serialisation goes through a nested proxy that stores the name, nodes and
 * overrides, and rebuilds the track on read by replaying the setters.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.tagged.MusicTagUtils;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.MusicFileFormat;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.model.StorageNodeFunctions;
import com.talvolor.bliss.platform.storage.model.StorageNodes;
import com.talvolor.util.Option;
import com.talvolor.util.Options;
import com.talvolor.util.Tuple;
import com.talvolor.util.TupleFunctions;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * <p>
 * A Track implementation where properties are lazy loaded from the tag unless set explicitly.
 * </p>
 * <p>
 * Note that it might be better to have a simple wrapping Track implementation where
 * <code>setDuration</code> etc throws operation not supported exceptions!
 * </p>
 * 
 */
public class LazyLoadTrack implements Track, Serializable {
    
    private static final Logger LOG = Logger.getLogger(LazyLoadTrack.class);

    /**
     * Holds none when the constructor received a null name; getName returns it as is, while copies
     * made by the setters substitute "unknown" for a missing name.
     */
    private Option<String> trackName;
    /**
     * Held by reference, not copied, and shared with every track derived through the setters; its
     * iteration order decides which node counts as the first one.
     */
    private final Collection<? extends StorageNode> storageNodes;

    /**
     * Explicit overrides start absent, and while absent the getters fall back to the storage node
     * tags; a present trackNumber takes precedence over any raw track number.
     */
    private Optional<Integer> trackNumber = Optional.absent();
    private Optional<String> rawTrackNumber = Optional.absent();

    /**
     * When present, getTrackArtist returns this collection itself instead of reading ARTIST tags
     * from the nodes.
     */
    private Optional<Collection<Artist>> trackArtists = Optional.absent();

    /**
     * Create a new LazyLoadTrack but don't associate with any StorageNodes.
     * 
     * @param name the name of the track
     */
    public LazyLoadTrack(final String name) {
        // With no nodes, tag lookups yield none or nothing, is() yields true and getDuration
        // yields 0.
        this(name, Collections.<StorageNode> emptyList());
    }

    public LazyLoadTrack(final String name, final StorageNode... storageNodes) {
        // The varargs array is copied into an immutable list, so later changes to the array do not
        // reach the track.
        this(name, ImmutableList.copyOf(storageNodes));
    }

    public LazyLoadTrack(final String name, final Collection<? extends StorageNode> storageNodes) {
        // A null name is stored as none rather than as a null value inside some.
        trackName = name == null ? Option.<String> none() : Option.<String> some(name);
        this.storageNodes = storageNodes;
    }

    /**
     * Replace this object with an (immutable) instance of {@link TrackImplSerialisationProxy}.
     * 
     * @return Replacement object.
     * @throws ObjectStreamException If required.
     */
    @SuppressWarnings("unused")
    private Object writeReplace() throws ObjectStreamException {
        // Absent values become null in the proxy; readResolve treats null as not set and skips the
        // matching setter.
        return new TrackImplSerialisationProxy(this.trackName.getOrElse((String) null),
                this.storageNodes,
                rawTrackNumber.orNull(),
                trackNumber.orNull(),
                trackArtists.orNull());
    }

    /**
     * A serialisation proxy class for the {@link Track} implementation.
     * 
     */
    protected final static class TrackImplSerialisationProxy implements Serializable {

        /**
         * The value computed before trackNumber was added, so proxies stored without it still read.
         */
        private static final long serialVersionUID = -8443072956295689994L;

        private final String trackName;

        private final Collection<? extends StorageNode> storageNodes;

        private final String rawTrackNumber;

        private final Integer trackNumber;

        private final Collection<Artist> trackArtists;

        /**
         * Creates a new instance of TrackImplSerialisationProxy.
         * 
         * @param trackName The track name.
         * @param storageNodes The storage nodes.
         * @param rawTrackNumber Track number.
         * @param trackNumber Track number set as an int.
         * @param trackArtists The track artists.
         */
        public TrackImplSerialisationProxy(
                final String trackName,
                final Collection<? extends StorageNode> storageNodes,
                final String rawTrackNumber,
                final Integer trackNumber,
                final Collection<Artist> trackArtists) {
            this.trackName = trackName;
            this.storageNodes = storageNodes;
            this.rawTrackNumber = rawTrackNumber;
            this.trackNumber = trackNumber;
            this.trackArtists = trackArtists;
        }

        /**
         * Replace this object with an instance of {@link LazyLoadTrack}.
         * 
         * @return LazyLoadTrack instance.
         * @throws ObjectStreamException If required.
         */
        @SuppressWarnings("unused")
        private Object readResolve() throws ObjectStreamException {
            // Each non-null override is replayed through its setter, and every setter returns a
            // new instance, hence lazyLoadTrack is reassigned each time; the casts hold because
            // these setters build LazyLoadTrack objects.
            LazyLoadTrack lazyLoadTrack = new LazyLoadTrack(trackName, storageNodes);
            if (null != rawTrackNumber) {
                lazyLoadTrack = (LazyLoadTrack) lazyLoadTrack.setRawTrackNumber(rawTrackNumber);
            }
            if (null != trackNumber) {
                lazyLoadTrack = (LazyLoadTrack) lazyLoadTrack.setTrackNumber(trackNumber);
            }
            if (null != trackArtists) {
                lazyLoadTrack = (LazyLoadTrack) lazyLoadTrack.setTrackArtists(trackArtists);
            }
            return lazyLoadTrack;

        }
    }

    public Option<String> getName() {
        return this.trackName;
    }

    public Collection<? extends StorageNode> getStorageNodes() {
        return this.storageNodes;
    }

    public LazyLoadTrack in(final StorageNode... sn) {
        // Keeps only the name; the explicit track number, raw number and artists are not carried
        // to the new track. The nodes become a fixed-size list view of the given array.
        return new LazyLoadTrack(this.trackName.getOrElse((String) null), Arrays.asList(sn));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LazyLoadTrack)) {
            return false;
        }
        final LazyLoadTrack compare = (LazyLoadTrack) obj;
        // Only the nodes are compared, as sets, so order and duplicates don't matter, and tracks
        // with different names or overrides but the same nodes are equal; for example nodes [a, b,
        // a] equal nodes [b, a].
        return new EqualsBuilder().append(ImmutableSet.copyOf(this.storageNodes),
                ImmutableSet.copyOf(compare.storageNodes)).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same node set that equals compares, keeping the two consistent.
        return new HashCodeBuilder().append(ImmutableSet.copyOf(storageNodes)).toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("name", getName()).append("nodes", getStorageNodes()).toString();
    }

    @Override
    public Option<Integer> getTrackNumber() throws IOException {
        // if the trackNumber has been specifically set, we use that.
        if(this.trackNumber.isPresent()) {
            return Options.forGuava(this.trackNumber);
        }

        // Otherwise parses the raw value, whether explicit or read from the first node's tag, with
        // MusicTagUtils.parseTrackNumber; a raw value of none stays none.
        return getRawTrackNumber().flatMap(new Option.Function<String, Option<Integer>>() {

            @Override
            public Option<Integer> run(final String contained) {
                return MusicTagUtils.parseTrackNumber(contained);
            }
        });
    }

    public Option<String> getRawTrackNumber() throws IOException {
        // if the trackNumber has been specifically set, we use that.
        if(this.rawTrackNumber.isPresent()) {
            return Options.forGuava(this.rawTrackNumber);
        }
        // Guards getFirstStorageNode, whose iterator().next() would throw on an empty collection.
        if (this.storageNodes.isEmpty()) {
            return Option.none();
        }
        // otherwise read it from the tag of the first storage node
        final StorageNode sn = getFirstStorageNode();
        try {
            // Only the first node is consulted, and the track numbers of other nodes are ignored;
            // a null property means that tag has no track number.
            final String trackNumber = sn.getProperty(CommonTags.TRACK_NUMBER);
            return null != trackNumber ? Option.some(trackNumber) : Option.<String> none();
        } catch (UnsupportedPropertyRetrievalException e) {
            // An unsupported property is logged and treated as having no track number, instead of
            // being propagated.
            if (LOG.isInfoEnabled()) {
                LOG.info("Couldn't retrive tracknumber because it was unsupported in the underlying tag", e);
            }
        }
        return Option.none();
    }

    private StorageNode getFirstStorageNode() {
        // Precondition: storageNodes is non-empty.
        return this.storageNodes.iterator().next();
    }

    /**
     * Synchronized on this track. Every node is handed to access.move with the same destination,
     * and the listener only collects failures, so every move is attempted before any exception.
     * Afterwards the first non-empty category decides the exception, in the order: couldn't move,
     * copied but not deleted, destination exists.
     */
    public synchronized Track moveTo(FileSystemAccess access, StorageNode storageNode) throws StorageNodeStoreException, IOException {
        // group the failures by operation
        final List<Tuple<StorageNode, Exception>> couldntMove = Lists.newArrayList();

        final List<Tuple<StorageNode, Exception>> copiedButNotDeleted = Lists.newArrayList();

        final List<Tuple<StorageNode, StorageNode>> alreadyExist = Lists.newArrayList();

        for (StorageNode currentNode : getStorageNodes()) {
            access.move(new FileSystemAccess.MovementListener() {

                // Successful moves need no record, because the result is built from the
                // destination alone.
                public void trackMoved(Tuple<StorageNode, StorageNode> origToDest) {
                }

                public void couldntMove(final Tuple<StorageNode, StorageNode> origToDest, final Exception e) {
                    couldntMove.add(Tuple.create(origToDest.a, e));
                }

                public void copiedButNotDeleted(
                        final Tuple<StorageNode, StorageNode> origToDest, final Exception e) {
                    copiedButNotDeleted.add(Tuple.create(origToDest.a, e));
                }

                public void destinationExists(final Tuple<StorageNode, StorageNode> existingFile) {
                    alreadyExist.add(existingFile);
                }
            }, new Tuple<>(currentNode, storageNode));
        }
        if (!couldntMove.isEmpty()) {
            // Joins the exception messages of every failed move with commas; two failures with
            // messages X and Y give "X,Y".
            final Iterable<String> errMsgs = Iterables.transform(couldntMove,
                    new Function<Tuple<StorageNode, Exception>, String>() {

                public String apply(Tuple<StorageNode, Exception> tuple) {
                    return tuple.b.getMessage();
                }
            });
            throw new IOException(Joiner.on(",").join(errMsgs));
        }

        if (!copiedButNotDeleted.isEmpty()) {
            // Lists the original nodes' filenames, taken from the first element of each tuple.
            throw new IOException("Failed to remove " + Joiner.on(",").join(
                    Iterables.transform(copiedButNotDeleted, Functions.compose(StorageNodeFunctions.GET_FILENAME, TupleFunctions.<StorageNode, Exception> A())))
                    + " after creating the new file.");
        }

        if (!alreadyExist.isEmpty()) {
            // Here the first tuple element is the node whose destination already exists.
            throw new IOException("Destination already exists for " + Joiner.on(",").join(
                    Iterables.transform(alreadyExist, Functions.compose(StorageNodeFunctions.GET_FILENAME, TupleFunctions.<StorageNode, StorageNode> A()))));
        }
        // Only reached when every category is empty. The returned track holds just the destination
        // node and the name; explicit overrides are dropped and this instance is left unchanged.
        return new LazyLoadTrack(this.trackName.getOrElse((String) null), Collections.<StorageNode> singleton(storageNode));
    }

    public Collection<? extends Artist> getTrackArtist() throws IOException {
        if(this.trackArtists.isPresent()) {
            return this.trackArtists.get();
        }
        // Collects ARTIST values across all nodes and turns each into an Artist. Copying into an
        // immutable list evaluates the lazy transform once.
        return ImmutableList.copyOf(Iterables.transform(getProperties(CommonTags.ARTIST), ArtistFunctions.FOR_STRING));
    }

    public boolean is(MusicFileFormat format) {
        // True only when every node has the format; with no nodes Iterables.all returns true.
        return Iterables.all(getStorageNodes(), StorageNodePredicates.isFormat(format));
    }

    public Option<Long> getCdOffset() {
        return Option.none();
    }

    public long getDuration() throws IOException {
        final Collection<? extends StorageNode> sns = getStorageNodes();
        // sum of the durations of all storage nodes
        long duration = 0;
        for (StorageNode storageNode : sns) {
            // Sums the per-node durations; a track split over two nodes of 100 and 250 yields 350.
            duration += storageNode.getDuration();
        }
        return duration;
    }

    public Track setName(final String newName) {
        LazyLoadTrack newTrack = initForClone();
        // Overwrites the name set by initForClone; this instance keeps its own name.
        newTrack.trackName = Option.some(newName);
        return newTrack;
    }

    @Override
    public Track setRawTrackNumber(String rawTrackNumber) {
        LazyLoadTrack newTrack = initForClone();
        newTrack.rawTrackNumber = Optional.of(rawTrackNumber);
        return newTrack;
    }

    @Override
    public Track setTrackNumber(int trackNumber) {
        LazyLoadTrack newTrack = initForClone();
        newTrack.trackNumber = Optional.of(trackNumber);
        return newTrack;
    }
    
    public Track setTrackArtists(Collection<Artist> trackArtist) {
        LazyLoadTrack newTrack = initForClone();
        newTrack.trackArtists = Optional.of(trackArtist);
        return newTrack;
    }

    private LazyLoadTrack initForClone() {
        // A missing name becomes "unknown" in the copy, and the node collection is passed by
        // reference, so the copy shares it.
        LazyLoadTrack newTrack = new LazyLoadTrack(getName().getOrElse("unknown"), getStorageNodes());
        cloneMutable(newTrack);
        return newTrack;
    }

    /*
     * Copies the explicitly set values to the given track.
     */
    private void cloneMutable(LazyLoadTrack newTrack) {
        // Copies the Optional references, so the artist collection inside is shared rather than
        // duplicated.
        newTrack.rawTrackNumber = rawTrackNumber;
        newTrack.trackNumber = trackNumber;
        newTrack.trackArtists = trackArtists;
    }

    @Override
    public Iterable<String> getProperties(final Tag tag) {
        // Reads the tag from every node, unlike getRawTrackNumber, which reads only the first.
        return StorageNodes.getTagsFromSns(tag, getStorageNodes());
    }

    @Override
    public Track setDuration(long duration) {
        // The duration is always derived from the nodes, so it cannot be set.
        throw new UnsupportedOperationException("Not implemented");
    }
}
