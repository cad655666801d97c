/*
 * Holds an album's name and artists and implements the Album operations that can be expressed
 * through getTracks, setTracks and getDiscNumber, which this class leaves to subclasses. Equality
 * and hashing use only the name and the set of artists, so tracks never affect them. Each
 * track-changing method copies the current track list, edits the copy, hands it to setTracks and
 * returns the result. Storage node access, command execution and property lookup all walk the
 * tracks.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumIdentifier;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeCommand;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.model.CommonTags;
import com.talvolor.util.Option;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * Base implementation for {@link Album}, that can encompass data and common functions.
 */
public abstract class BaseAlbum implements Album {

    private static final Logger LOG = Logger.getLogger(BaseAlbum.class);

	private final String name;
	private final Iterable<? extends Artist> artists;

	/**
	 * Both arguments must be non-null; the artists iterable is kept as given, not copied.
	 */
	protected BaseAlbum(String name, Iterable<? extends Artist> artists) {
		if (name == null) {
			throw new IllegalArgumentException("An album must have a name");
		}
		if (artists == null) {
			throw new IllegalArgumentException("An album must have an artist");
		}
		this.name = name;
		this.artists = artists;
	}

	@Override
	public final boolean equals(Object obj) {
		// Only another BaseAlbum, of any concrete subclass, can be equal, and since equals is
		// final, subclasses can't change this.
		if (!(obj instanceof BaseAlbum)) {
			return false;
		}

		BaseAlbum compare = (BaseAlbum) obj;

		// Artists are compared as sets, so order and duplicates don't matter: [A, B] equals [B, A,
		// A].
		return new EqualsBuilder().append(name, compare.name).
				append(ImmutableSet.copyOf(artists), ImmutableSet.copyOf(compare.artists)).isEquals();
	}

	@Override
	public int hashCode() {
		// Hashes the same artist set that equals compares, so equal albums get equal hash codes.
		return new HashCodeBuilder().append(name).append(ImmutableSet.copyOf(artists)).toHashCode();
	}

	/**
	 * Carries the name and artists for serialization; the artists are copied into an ImmutableList
	 * owned by the proxy.
	 */
	protected static class BaseAlbumSerializationProxy implements Serializable {
		protected final String name;
		protected final Iterable<? extends Artist> artists;

		BaseAlbumSerializationProxy(String name, Iterable<? extends Artist> artists) {
			this.name = name;
			this.artists = ImmutableList.copyOf(artists);
		}
	}

	public String getName() {
		return name;
	}

	public Iterable<? extends Artist> getArtists() {
		return artists;
	}

	public Collection<? extends StorageNode> getStorageNodes() {
		return storageNodesForTracks(getTracks());
	}

	protected static Collection<StorageNode> storageNodesForTracks(
			Collection<? extends Track> tracks) {
		// A hash set, so a node shared by several tracks appears only once.
		Collection<StorageNode> nodes = Sets.newHashSet();
		for (Track track : tracks) {
			nodes.addAll(track.getStorageNodes());
		}
		return nodes;
	}

	public String toString() {
		StringBuffer bufToString = new StringBuffer(
				"[" + getClass().getSimpleName() + "]"
						+ " "
						+ getName()
						+ (getArtists() != null ? (" by " + Joiner.on(",").join(getArtists())) : "")
						+ (getDiscNumber().map(new Option.Function<String,String>() {
							public String run(String contained) {
								return "\n\tDisc: " + contained;
							}
						}).getOrElse(""))
			+ "\n\tTracks:\n");
		for (Track track : getTracks()) {
			bufToString.append("\t\t" + track + "\n");
		}
		return bufToString.toString();
	}

	public void executeOnStorageNodes(StorageNodeCommand storageNodeCommand) {
		executeOnStorageNodes(storageNodeCommand, getStorageNodes());
	}

	protected static void executeOnStorageNodes(StorageNodeCommand storageNodeCommand,
			Collection<? extends StorageNode> storageNodes) {
		for (StorageNode storageNode : storageNodes) {
			storageNodeCommand.execute(storageNode);
		}
	}

	public Option<Long> getCdLeadoutTrackOffset() {
		// No leadout offset and no identifiers by default; subclasses can override these.
		return Option.none();
	}

	public Option<AlbumIdentifier> getIdentifier(final AlbumIdentifier.Type type) {
		return Option.none();
	}

	public Album movedTrack(final StorageNode from, StorageNode to) {
		Collection<Track> existingTracks = getTracks();
		// Null when no track consists solely of the origin node
		Track track = Iterables.find(existingTracks, new Predicate<Track>() {
			public boolean apply(Track candidate) {
				// Iterables.all is also true for an empty node list, so a track with no nodes
				// matches too.
				return Iterables.all(candidate.getStorageNodes(), Predicates.equalTo(from));
			}
		}, null);
		if (track != null) {
			List<Track> newTracks = Lists.newArrayList(existingTracks);
			String name = null;
			try {
				// The fallback to.getProperty is read only when the track has no name.
				name = track.getName().getOrElse((String) null);
				if (name == null) {
					name = to.getProperty(CommonTags.TRACK_NAME);
				}
			} catch (IOException e) {
				// A read failure gives a placeholder name, while an unsupported property is
				// rethrown unchecked.
				name = "Unknown-afterIOException";
			} catch (UnsupportedPropertyRetrievalException e) {
				throw Throwables.propagate(e);
			}
			LazyLoadTrack trackImpl = new LazyLoadTrack(name).in(to);
			// The replacement is added at the end of the list, so the moved track's position
			// changes.
			if (!newTracks.remove(track)) {
				LOG.warn("Failed to remove " + track + " from " + this.toString());
			}
			if (!newTracks.add(trackImpl)) {
				LOG.warn("Failed to add " + track + " to " + this.toString());
			}
			return setTracks(newTracks);
		}
		// When no track matches, the album itself is returned unchanged.
		LOG.warn("Asked to record move of track " + from.getLibraryRelativePath().getPath() + " to "
				+ to.getLibraryRelativePath().getPath() + " but could not find the origin");
		return this;
	}

	public Album addedTrack(StorageNode newNode) {
		String trackName;
		try {
			trackName = newNode.getProperty(CommonTags.TRACK_NAME);
			// A null name and any lookup failure both become "Unknown".
			trackName = trackName != null ? trackName : "Unknown";
		} catch (IOException e) {
			LOG.warn("Failed to find name when looking inside new node. Will use unknown", e);
			trackName = "Unknown";
		} catch (UnsupportedPropertyRetrievalException e) {
			LOG.warn("Failed to find name when looking inside new node. Will use unknown", e);
			trackName = "Unknown";
		}
		List<Track> newTracks = Lists.newArrayList(getTracks());
		LazyLoadTrack trackImpl = new LazyLoadTrack(trackName).in(newNode);
		newTracks.add(trackImpl);
		return setTracks(newTracks);
	}

	public Album addTrack(Track track) {
		List<Track> newTracks = Lists.newArrayList(getTracks());
		// The track is appended as given, even when an equal track is already present.
		newTracks.add(track);
		return setTracks(newTracks);
	}

	public Iterable<String> getProperties(Tag tag) {
		// Collects the tag's values from every track into a set, so a value repeated across tracks
		// appears once.
		return ImmutableSet.copyOf(Iterables.concat(Iterables.transform(getTracks(), TrackFunctions.properties(tag))));
	}



}
