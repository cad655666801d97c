/*
 * An installer for when nothing is to be stored: install ignores both the location and the
 * results.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;

/**
 * Installs nothing and records nothing.
 */
public enum NullStorageStrategyInstaller implements StorageStrategyInstaller {
	INSTANCE;

	@Override
	public void install(final CoverArtLocation location, final CoverArtStorageStrategyResults results) {
	}
}
