package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * An immutable implementation of StorageStrategyContext.
 *
 * @see com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyContext
 *
 */
public class ImmutableStorageStrategyContext implements StorageStrategyContext, Serializable {

	/**
	 * Neither value is checked, so either may be null.
	 */
	private final Album album;
	private final CoverArtLocation currentArtLoc;

	/**
	 * Construct an instance of the strategy context.
	 *
	 * @param album the album for which cover art is to be sought
	 * @param currentLoc the current location of the album cover art
	 *
	 */
	public ImmutableStorageStrategyContext( final Album album, final CoverArtLocation currentLoc ) {
		this.album = album;
		this.currentArtLoc = currentLoc;
	}

	/**
	 * Serialised through a proxy, so deserialising goes back through the constructor. Album and
	 * CoverArtLocation must themselves be serialisable for this to work.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new ImmutableStorageStrategyContextSerialisationProxy( album, currentArtLoc );
	}

	private static final class ImmutableStorageStrategyContextSerialisationProxy implements Serializable {

		private final Album album;
		private final CoverArtLocation currentArtLoc;

		public ImmutableStorageStrategyContextSerialisationProxy( final Album album, final CoverArtLocation currentLoc ) {
			this.album = album;
			this.currentArtLoc = currentLoc;
		}

		private Object readResolve() throws ObjectStreamException {
			return new ImmutableStorageStrategyContext( album, currentArtLoc );
		}

	}

	/** {@inheritDoc} */
	@Override
	public Album getAlbum() {
		return album;
	}

	/** {@inheritDoc} */
	@Override
	public CoverArtLocation getCurrentCoverArt() {
		return currentArtLoc;
	}

}
