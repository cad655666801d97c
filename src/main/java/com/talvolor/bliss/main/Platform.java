/*
 * Declares one operation, shutdown, for a platform component that can be stopped.
 */
package com.talvolor.bliss.main;

public interface Platform {

	void shutdown();

}
