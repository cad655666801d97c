package com.talvolor.bliss.music.policy.storage;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.platform.model.Platform;

/**
 * A change already made to storage nodes, which the platform has still to be told about.
 */
public interface StorageNodeChange {
	/**
	 * Tells the platform's album mapper about the change.
	 */
	Execution updatePlatform(Platform platform);
}
