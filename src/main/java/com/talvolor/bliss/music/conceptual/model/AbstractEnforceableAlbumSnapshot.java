/*
 * Album base whose track list is fixed at construction as a Guava ImmutableList. It also provides
 * a proxy base that adds tracks to the name and artists carried by BaseAlbumSerializationProxy.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Track;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.apache.log4j.Logger;

public abstract class AbstractEnforceableAlbumSnapshot extends BaseAlbum {

	protected static class AbstractEnforceableAlbumSnapshotProxySerialisationProxy extends BaseAlbumSerializationProxy {

		protected final Collection<Track> tracks;

		public AbstractEnforceableAlbumSnapshotProxySerialisationProxy(String name, Iterable<? extends Artist> artist,
			Collection<Track> tracks) {
			super(name, artist);
			this.tracks = tracks;
		}
	}

	private static final Logger LOG = Logger.getLogger(AbstractEnforceableAlbumSnapshot.class);

	/**
	 * Immutable, so getTracks can return the field itself without callers being able to change it.
	 */
	protected final ImmutableList<Track> tracks;

	public AbstractEnforceableAlbumSnapshot(String name, Iterable<? extends Artist> artist, ImmutableList<Track> tracks) {
		super(name, artist);
		this.tracks = tracks;
	}


	@Override
	public Collection<Track> getTracks() {
		return tracks;
	}
}
