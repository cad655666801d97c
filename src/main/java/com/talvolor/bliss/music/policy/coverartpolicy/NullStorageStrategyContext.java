/*
 * Placeholder storage-strategy context: its album is the null album and its current cover art is
 * the null cover-art location. The private constructor leaves INSTANCE as the only way to obtain
 * it in code.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.conceptual.model.NullAlbum;

import java.io.Serializable;

public class NullStorageStrategyContext implements StorageStrategyContext, Serializable {
	public static final StorageStrategyContext INSTANCE = new NullStorageStrategyContext();

	private NullStorageStrategyContext() {
	}

	@Override
	public Album getAlbum() {
		return NullAlbum.INSTANCE;
	}

	@Override
	public CoverArtLocation getCurrentCoverArt() {
		return NullCoverArtLocation.INSTANCE;
	}
}
