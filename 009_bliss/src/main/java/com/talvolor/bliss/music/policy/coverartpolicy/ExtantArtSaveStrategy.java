/*
 * Base for storage strategies over art that is already present: subclasses supply the installer of
 * a wrapped strategy, and getInstaller passes it through the function given at construction. A
 * static helper builds the compliant result for art found in an album.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkExistsCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.CoverArtCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ImageLocation;
import com.talvolor.bliss.platform.model.Platform;

import java.util.Collection;
import java.util.function.Function;

/**
 * Storage strategy for art that already exists; its installer is the wrapped strategy's installer
 * transformed by the supplied function.
 */
public abstract class ExtantArtSaveStrategy<C extends CoverArtCompliance> implements CoverArtStorageStrategy<C>
{
    /**
     * Applied on every getInstaller call; the result is not kept.
     */
    private final Function<StorageStrategyInstaller, StorageStrategyInstaller> storageStrategyInstallerFunc;

    protected ExtantArtSaveStrategy( Function<StorageStrategyInstaller,StorageStrategyInstaller> storageStrategyInstaller )
    {
        this.storageStrategyInstallerFunc = storageStrategyInstaller;
    }

    @Override
    public final StorageStrategyInstaller getInstaller( Platform platform ) throws InterruptedException
    {
        // Final, so every installer from a subclass passes through the function; subclasses change
        // only the wrapped installer.
        return storageStrategyInstallerFunc.apply( getWrappedStorageStrategyInstaller( platform ) );
    }

    protected abstract StorageStrategyInstaller getWrappedStorageStrategyInstaller( Platform platform ) throws InterruptedException;

    static public ArtworkExistsCompliance extantCompliance( StorageStrategyInstaller installer, Collection<ImageLocation> ii )
    {
        // Always COMPLIANT with the EXTANT_ART id and the missing-art policy descriptor, whatever
        // image locations are given, including none.
        return ArtworkExistsCompliance.builder()
                                      .is( ComplianceState.COMPLIANT )
                                      .description( "Art is installed in this album" )
                                      .id( ArtworkExistsCompliance.EXTANT_ART )
                                      .policyDescription( CoverArtPolicy.MISSING_DESCRIPTOR )
                                      .installer( installer )
                                      .withImageLocations( ii )
                                      .build();
    }
}
