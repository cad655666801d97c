/*
 * Receives a storage context together with the installer to work with.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

public interface StorageStrategyLocationProvider {
	void provide(StorageStrategyContext context, StorageStrategyInstaller storageStrategyInstaller);
}
