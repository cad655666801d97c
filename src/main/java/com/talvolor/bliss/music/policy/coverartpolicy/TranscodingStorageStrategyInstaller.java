/*
 * Wraps another installer so that cover art reaches it in an accepted format. Art whose format is
 * in the allowable set is passed straight through. Any other art is converted to the target format
 * by ConvertImageTypeResponse, which then installs it through the wrapped installer. All failures
 * are recorded on the results object rather than thrown.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.policy.coverartpolicy.response.ConvertImageTypeResponse;
import com.talvolor.util.ImageFormat;
import com.google.common.base.Function;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;
import java.util.Set;

/**
 * <p>
 * Simple transcoding of cover art - the goal here is just that the cover art
 * should be in the format that we require, and, therefore, this deals with changing the
 * cover art if it is in a different format.
 * 
 *
 */
public class TranscodingStorageStrategyInstaller implements
        StorageStrategyInstaller,Serializable {

    private final StorageStrategyInstaller wrapped;
    private final ImageFormat targetFormat;
    private final Set<ImageFormat> allowableFormats;
    
    /**
     * Returns a Function that wraps any installer in a transcoder with these formats. This matches
     * the Function-typed ssiFunc parameter that the save strategies accept.
     */
    public static final Function<StorageStrategyInstaller, StorageStrategyInstaller> createFunction(final Set<ImageFormat> allowableFormats, final ImageFormat targetFormat) {
        return new Function<StorageStrategyInstaller, StorageStrategyInstaller>() {
            @Override
            public StorageStrategyInstaller apply(StorageStrategyInstaller wrapped) {
                return new TranscodingStorageStrategyInstaller(allowableFormats,targetFormat,wrapped);
            }
        };
    }

    public TranscodingStorageStrategyInstaller(Set<ImageFormat> allowableFormats,
            ImageFormat targetFormat,
            StorageStrategyInstaller wrapped) {
        this.allowableFormats = allowableFormats;
        this.targetFormat = targetFormat;
        this.wrapped = wrapped;
    }

    @Override
    public void install(CoverArtLocation coverArtLocation, CoverArtStorageStrategyResults results) {
        ImageFormat currentImageFormat = null;
        try {
            currentImageFormat = coverArtLocation.imageFormat();
        } catch (IOException ex) {
            // If the format cannot be read, a failure is recorded and the wrapped installer is not
            // called.
            results.failedToComply(new CoverArtStorageStrategyResults.ExceptionalCoverArtStorageFailure(ex,"Failed to find image format for " + coverArtLocation));
            return;
        }
        if (allowableFormats.contains(currentImageFormat)) {
            wrapped.install(coverArtLocation, results);
        } else {
            // The temporary name is the identifier with every run of non-word characters removed,
            // then the lower-cased current format name as its extension. Locale.ENGLISH keeps the
            // lower-casing independent of the default locale.
            String tempFileName = coverArtLocation.getIdentifier().toString().replaceAll("\\W+", "") + "." + currentImageFormat.name().toLowerCase(  Locale.ENGLISH);
            //we need to transcode it to an acceptable format
            try {
                ConvertImageTypeResponse.convertAndInstall(coverArtLocation, 
                        targetFormat,
                        wrapped, tempFileName, results);
            } catch (IOException ex) {
                // A conversion error is reported through results as a failure instead of being
                // thrown to the caller.
                results.failedToComply(new CoverArtStorageStrategyResults.ExceptionalCoverArtStorageFailure(ex,"Failed to convert image format for " + coverArtLocation));
                return;
            }
        }
    }
}
