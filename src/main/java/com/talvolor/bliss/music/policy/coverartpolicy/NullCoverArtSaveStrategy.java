/*
 * An abstract base for storage strategies that store nothing: the installer is always the shared
 * null installer, and there is no preparation before assessment. Subclasses supply the remaining
 * strategy methods.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.platform.model.Platform;

public abstract class NullCoverArtSaveStrategy<T extends CoverArtAssessment> implements CoverArtStorageStrategy<T> {
	@Override
	public StorageStrategyInstaller getInstaller(Album album, Platform platform) {
		return NullStorageStrategyInstaller.INSTANCE;
	}

	@Override
	public void prepareForAssessment() {
	}

}
