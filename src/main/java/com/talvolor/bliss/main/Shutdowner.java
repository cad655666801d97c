package com.talvolor.bliss.main;

/**
 * Stops the whole program.
 */
public interface Shutdowner {
	void shutdown();
}
