package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;

/**
 * Simple command that provides a cover art location from a source. May contain
 * no location and will in turn do nothing for the storage strategy.
 * 
 */
class ProvideCoverArtLocationCommand implements StorageStrategyLocationProvider {
    
    private final CoverArtLocation coverArtLocation;

    public ProvideCoverArtLocationCommand(CoverArtLocation coverArtLocation) {
        this.coverArtLocation = coverArtLocation;
    }

    /**
     * A null location installs nothing and leaves the installer untouched. Otherwise the location
     * is installed with a fresh results object.
     */
    @Override
    public void provide(StorageStrategyContext ctx, StorageStrategyInstaller storageStrategyInstaller) {
        if (coverArtLocation != null) {
            storageStrategyInstaller.install(coverArtLocation, new CoverArtSaveStrategyResultsImpl());
        }
    }
}
