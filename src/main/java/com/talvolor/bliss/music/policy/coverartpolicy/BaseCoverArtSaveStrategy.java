/*
 * Base for save strategies that decide where saved cover art goes and which installer writes it.
 * Subclasses supply the save location and a base installer. getInstaller is final and always
 * passes that base installer through the constructor's function, so callers receive the function's
 * result. prepareForAssessment does nothing here.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.Function;

import org.apache.log4j.Logger;

/**
 * Allows choosing an installer for the cover art retrieved from the lookup
 */
public abstract class BaseCoverArtSaveStrategy implements CoverArtStorageStrategy {

    private static final Logger LOG = Logger.getLogger(BaseCoverArtSaveStrategy.class);

    /**
     * Applied to every base installer that getWrappedStorageStrategyInstaller returns before
     * getInstaller hands it out.
     */
    private final Function<StorageStrategyInstaller, StorageStrategyInstaller> storageStrategyInstallerFunc;

    protected BaseCoverArtSaveStrategy(Function<StorageStrategyInstaller, StorageStrategyInstaller> storageStrategyInstaller) {
        this.storageStrategyInstallerFunc = storageStrategyInstaller;
    }

    public abstract CoverArtLocation getLocationForSavedCoverArt(Album album, Platform platform);

    protected StorageStrategyContext createContext(Album album, Platform platform) {
        // The context pairs the album with the location the subclass chooses for saved art.
        return new ImmutableStorageStrategyContext(album, getLocationForSavedCoverArt(album, platform));
    }

    @Override
    public void prepareForAssessment() {
        // nothing
    }

    @Override
    public final StorageStrategyInstaller getInstaller(Album album, Platform platform) {
        return storageStrategyInstallerFunc.apply(getWrappedStorageStrategyInstaller(album, platform));
    }

    protected abstract StorageStrategyInstaller getWrappedStorageStrategyInstaller(Album album, Platform platform);
}
