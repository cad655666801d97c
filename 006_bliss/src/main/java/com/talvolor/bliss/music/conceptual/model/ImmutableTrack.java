/*
 * Represents a track as an immutable value: name, storage nodes, raw and parsed track numbers,
 * track artists and duration are fixed at construction, and each setter returns a new
 * ImmutableTrack. Tag lookups for artist, name and number are answered from these fields; any
 * other tag is read from the storage nodes. Serialization writes an
 * ImmutableTrackSerialisationProxy through writeReplace, and the proxy's readResolve rebuilds the
 * track through the private constructor.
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ImmutableTrack implements Track, Serializable {
	
	private final Option<String> name;

	private final Collection<? extends StorageNode> sns;
	
	private final Option<String> rawTrackNumber;
	
	private final Option<Integer> trackNumber;
	
	private final Collection<? extends Artist> trackArtists;
	
	private final long duration;
	
	/**
	 * An empty track with no name, nodes, numbers or artists, and a duration of 0.
	 */
	public ImmutableTrack() {
		this(Option.<String>none(), ImmutableList.<StorageNode>of(), Option.<String>none(), Option.<Integer>none(), ImmutableList.<Artist>of(), 0);
	}
	
	private ImmutableTrack(final Option<String> name, final Collection<? extends StorageNode> storageNode, final Option<String> rawTrackNumber, final Option<Integer> trackNumber, final Collection<? extends Artist> trackArtist, final long duration) {
		this.name = name;
		this.sns = storageNode;
		this.rawTrackNumber = rawTrackNumber;
		this.trackNumber = trackNumber;
		this.trackArtists = trackArtist;
		this.duration = duration;
	}

	private Object writeReplace() throws ObjectStreamException {
		// Every field goes into the proxy; a new field needs adding to the proxy and its
		// readResolve as well, or it is dropped on deserialization.
		return new ImmutableTrackSerialisationProxy(getName(), getStorageNodes(), rawTrackNumber, trackNumber, trackArtists, duration);
	}

    private static final class ImmutableTrackSerialisationProxy implements Serializable {

    	private final Option<String> name;

    	private final Collection<? extends StorageNode> sns;
    	
    	private final Option<String> rawTrackNumber;

    	private final Option<Integer> trackNumber;

    	private final Collection<? extends Artist> trackArtists;
    	
    	private final long duration;
    	
		public ImmutableTrackSerialisationProxy(final Option<String> name,
				final Collection<? extends StorageNode> sns, final Option<String> rawTrackNumber,
				final Option<Integer> trackNumber, final Collection<? extends Artist> trackArtists,
				final long duration) {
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
	public Iterable<String> getProperties(final Tag tag) {
		// Each branch returns either a lazy Guava view or the name Option itself, which iterates
		// zero or one value.
		if(tag.equals(CommonTags.ARTIST)) {
			return Iterables.transform(trackArtists, ArtistFunctions.NAME);
		}
		else if(tag.equals(CommonTags.TRACK_NAME)) {
			return name;
		}
		else if(tag.equals(CommonTags.TRACK_NUMBER)) {
			// Uses the parsed number, not rawTrackNumber, turned back into text by
			// IntFunctions.TO_STRING; with no number the result is empty.
			return Iterables.transform(trackNumber, IntFunctions.TO_STRING);
		}
		else {
			// Any other tag yields one element per storage node, in node order, and nothing when
			// the track has no nodes.
			return Iterables.transform(getStorageNodes(), StorageNodeFunctions.property(tag));
		}
	}
	
	@Override
    public Option<Integer> getTrackNumber() throws IOException {
		return trackNumber;
	}
	
	public Option<String> getRawTrackNumber() throws IOException {
		return rawTrackNumber;
	}

	@Override
	public Track moveTo(final FileSystemAccess fileAccess, final StorageNode storageNode) throws StorageNodeStoreException, IOException {
		// Does no file I/O and ignores fileAccess. The result simply points at the one given node
		// and keeps every other field.
		return new ImmutableTrack(name, ImmutableList.of(storageNode), rawTrackNumber, trackNumber, trackArtists, duration);
	}
	
	@Override
    public Collection<? extends Artist> getTrackArtist() throws IOException {
		return trackArtists;
	}
	
	public boolean is(final MusicFileFormat format) {
		// Always false, whatever the format.
		return false;
	}

	public Option<Long> getCdOffset() {
		// Never carries a CD offset.
		return Option.none();
	}

	public ImmutableTrack setName(final String name) {
		return new ImmutableTrack(Option.some(name), sns, rawTrackNumber, trackNumber, trackArtists, duration);
	}

	public Track setRawTrackNumber(final String rawTrackNumber) {
		return new ImmutableTrack(name, sns, Option.some(rawTrackNumber), trackNumber, trackArtists, duration);
	}

	public Track setTrackNumber(final int trackNumber) {
		return new ImmutableTrack(name, sns, rawTrackNumber, Option.some(trackNumber), trackArtists, duration);
	}

	public Track setTrackArtists(final Collection<Artist> trackArtist) {
		// Keeps the given collection itself rather than a copy.
		return new ImmutableTrack(name, sns, rawTrackNumber, trackNumber, trackArtist, duration);
	}
	
	public ImmutableTrack setStorageNodes(final Iterable<? extends StorageNode> nodes) {
		// Copies the nodes into an ImmutableList, so later changes to the argument do not reach
		// the track.
		return new ImmutableTrack(name, ImmutableList.copyOf(nodes), rawTrackNumber, trackNumber, trackArtists, duration);
	}

	@Override
	public ImmutableTrack setDuration(final long duration) {
		return new ImmutableTrack(name, sns, rawTrackNumber, trackNumber, trackArtists, duration);
	}

	public long getDuration() {
		return duration;
	}
	
	@Override
	public String toString() {
		// Only the name and the nodes are printed, so two tracks that differ in number, artists or
		// duration print alike.
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("name", getName())
			.append("nodes", getStorageNodes())
		.toString();
	}
}
