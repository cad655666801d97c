/*
 * An immutable track that holds its name, storage nodes, raw and parsed track numbers, track
 * artists and duration, where every setter and moveTo returns a new instance. getProperties
 * answers the artist, track-name and track-number tags from these fields, and looks up any other
 * tag on the storage nodes. Serialisation goes through a private proxy whose readResolve rebuilds
 * the track with the private constructor.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.MusicFileFormat;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeFunctions;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.lang.IntFunctions;
import com.talvolor.util.Option;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ImmutableTrack implements Track, Serializable {

    private final Option<String> name;
    private final Collection<? extends StorageNode> sns;
    private final Option<String> rawTrackNumber;
    private final Option<Integer> trackNumber;
    private final Collection<? extends Artist> trackArtists;
    private final long duration;

    /**
     * Starts with no name, no nodes, no track numbers, no artists and a duration of zero.
     */
    public ImmutableTrack() {
        this(Option.<String>none(), ImmutableList.<StorageNode>of(), Option.<String>none(),
                Option.<Integer>none(), ImmutableList.<Artist>of(), 0);
    }

    /**
     * Collections are stored as given, without copying; only setStorageNodes, setStorageNode and
     * moveTo pass freshly built immutable lists, so a mutable list handed to setTrackArtists stays
     * shared with the caller.
     */
    private ImmutableTrack(Option<String> name, Collection<? extends StorageNode> storageNode,
                          Option<String> rawTrackNumber, Option<Integer> trackNumber, Collection<? extends Artist> trackArtist,
                          long duration) {
        this.name = name;
        this.sns = storageNode;
        this.rawTrackNumber = rawTrackNumber;
        this.trackNumber = trackNumber;
        this.trackArtists = trackArtist;
        this.duration = duration;
    }

    /**
     * The proxy takes every field, so a field added to the track has to be added to the proxy as
     * well, or it is lost on a round trip.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new ImmutableTrackSerialisationProxy(this.getName(), this.getStorageNodes(), this.rawTrackNumber,
                this.trackNumber, this.trackArtists, this.duration);
    }

    private static final class ImmutableTrackSerialisationProxy implements Serializable {

        private final Option<String> name;
        private final Collection<? extends StorageNode> sns;
        private final Option<String> rawTrackNumber;
        private final Option<Integer> trackNumber;
        private final Collection<? extends Artist> trackArtists;
        private final long duration;

        public ImmutableTrackSerialisationProxy(Option<String> name, Collection<? extends StorageNode> sns,
                                                Option<String> rawTrackNumber, Option<Integer> trackNumber,
                                                Collection<? extends Artist> trackArtists, long duration) {
            this.name = name;
            this.sns = sns;
            this.rawTrackNumber = rawTrackNumber;
            this.trackNumber = trackNumber;
            this.trackArtists = trackArtists;
            this.duration = duration;
        }

        private Object readResolve() throws ObjectStreamException {
            return new ImmutableTrack(name, sns, rawTrackNumber, trackNumber, trackArtists, duration);
        }
    }

    @Override
    public Option<String> getName() {
        return name;
    }

    @Override
    public Collection<? extends StorageNode> getStorageNodes() {
        return sns;
    }

    @Override
    public Iterable<String> getProperties(Tag tag) {
        if (tag.equals(CommonTags.ARTIST)) {
            // A lazily transformed view that maps each track artist to its name.
            return Iterables.transform(trackArtists, ArtistFunctions.NAME);
        } else if (tag.equals(CommonTags.TRACK_NAME)) {
            // The Option serves as an Iterable holding zero or one name.
            return name;
        } else if (tag.equals(CommonTags.TRACK_NUMBER)) {
            // The parsed number takes precedence: with trackNumber some(3) and rawTrackNumber
            // "03", the result is "3". When neither is populated, control falls through to the
            // storage-node lookup below.
            if (trackNumber.populated()) {
                return Iterables.transform(trackNumber, IntFunctions.TO_STRING);
            } else if (rawTrackNumber.populated()) {
                return rawTrackNumber;
            }
        }
        // For all other tags, the tag is read from each storage node and nulls are dropped, so a
        // track with no nodes yields an empty result.
        return Iterables.filter(Iterables.transform(getStorageNodes(), StorageNodeFunctions.property(tag)), Predicates.notNull());
    }

    @Override
    public Option<Integer> getTrackNumber() throws IOException {
        return trackNumber;
    }

    public Option<String> getRawTrackNumber() throws IOException {
        return rawTrackNumber;
    }

    @Override
    public Track moveTo(FileSystemAccess fileAccess, StorageNode storageNode) throws StorageNodeStoreException, IOException {
        // fileAccess is not used, so nothing on the file system changes; the result is a copy
        // whose only node is the one given.
        return new ImmutableTrack(this.name, ImmutableList.<StorageNode>of(storageNode), this.rawTrackNumber,
                this.trackNumber, this.trackArtists, this.duration);
    }

    @Override
    public Collection<? extends Artist> getTrackArtist() throws IOException {
        return trackArtists;
    }

    public boolean is(MusicFileFormat format) {
        // Returns false for every format.
        return false;
    }

    public Option<Long> getCdOffset() {
        return Option.none();
    }

    @Override
    public ImmutableTrack setName(String name) {
        return new ImmutableTrack(Option.some(name), sns, this.rawTrackNumber, this.trackNumber,
                this.trackArtists, this.duration);
    }

    @Override
    public ImmutableTrack setRawTrackNumber(String rawTrackNumber) {
        return new ImmutableTrack(this.name, sns, Option.some(rawTrackNumber), this.trackNumber,
                this.trackArtists, this.duration);
    }

    @Override
    public ImmutableTrack setTrackNumber(int trackNumber) {
        return new ImmutableTrack(this.name, sns, this.rawTrackNumber, Option.<Integer>some(trackNumber),
                this.trackArtists, this.duration);
    }

    public Track setTrackArtists(Collection<Artist> trackArtist) {
        return new ImmutableTrack(this.name, sns, this.rawTrackNumber, this.trackNumber,
                trackArtist, this.duration);
    }

    public ImmutableTrack setStorageNode(StorageNode node) {
        // ImmutableList.of rejects a null node.
        return setStorageNodes(ImmutableList.of(node));
    }

    public ImmutableTrack setStorageNodes(Iterable<? extends StorageNode> nodes) {
        return new ImmutableTrack(this.name, ImmutableList.copyOf(nodes), this.rawTrackNumber,
                this.trackNumber, this.trackArtists, this.duration);
    }

    @Override
    public ImmutableTrack setDuration(long duration) {
        return new ImmutableTrack(this.name, sns, this.rawTrackNumber, this.trackNumber,
                this.trackArtists, duration);
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        // Only the name and the nodes appear in the output, so two tracks that differ in number,
        // artists or duration can print the same.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("name", getName())
                .append("nodes", getStorageNodes())
                .toString();
    }
}
