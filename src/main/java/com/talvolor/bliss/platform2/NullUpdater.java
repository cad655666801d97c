/*
 * Updater that reports Version.DEVELOPMENT as both the current and the available version, and does
 * nothing when asked to update. A single instance is exposed through INSTANCE.
 */
package com.talvolor.bliss.platform2;

import com.talvolor.bliss.platform.model.Updater;
import com.talvolor.bliss.platform.model.Version;

public class NullUpdater implements Updater {

	public static final Updater INSTANCE = new NullUpdater();

	private NullUpdater() {

	}

	@Override
	public Version currentVersion() {
		return Version.DEVELOPMENT;
	}

	@Override
	public Version availableVersion() {
		return Version.DEVELOPMENT;
	}

	/**
	 * Both arguments are ignored, and the listener is never called.
	 */
	@Override
	public void updateTo(final Version version, final com.talvolor.bliss.platform.model.Updater.UpdateListener listener) {

	}

}
