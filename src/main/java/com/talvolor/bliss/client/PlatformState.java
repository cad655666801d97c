package com.talvolor.bliss.client;

/**
 * Whether the platform listens to the music library for changes or only scans on request.
 */
public enum PlatformState {
	LISTENING,
	MANUAL
}
