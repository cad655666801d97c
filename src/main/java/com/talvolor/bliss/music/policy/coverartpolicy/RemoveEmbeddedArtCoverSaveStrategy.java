package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CompliantNotEmbeddedCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.EmbeddedButShouldntBeAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.FailedEmbeddedCoverArtAssessment;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.google.common.base.Functions;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * This removes the embedded album art from the track which is passed in, if it exists.
 * 
 */
public class RemoveEmbeddedArtCoverSaveStrategy extends EmbeddedArtCoverSaveStrategy {

    static final Logger LOG = Logger.getLogger(RemoveEmbeddedArtCoverSaveStrategy.class);
    
    /**
     * 
     * @param track track to inspect for embedded art and if it exists to remove it.
     * @param takeBackup whether backups should be taken.
     */
    public RemoveEmbeddedArtCoverSaveStrategy(Track track, boolean takeBackup) {
        // The identity function leaves the installer unwrapped, so no transcoding or other
        // wrapping is applied.
        super(track, takeBackup, Functions.<StorageStrategyInstaller>identity());
    }
    /**
     * Complies when the storage node has no embedded artwork.
     */
    protected boolean compliesTest(StorageNode sn)
            throws IOException, UnsupportedPropertyRetrievalException {
        final List<Artwork> propertyBytes = sn.getArtwork();
        // A null list and an empty list both count as having no embedded artwork.
        return (propertyBytes == null) || (propertyBytes.isEmpty());
    }

    /**
     * Assesses the first storage node for the absence of embedded cover art.
     * 
     * @see #getFirstStorageNode()  
     */
    @Override
    public CoverArtAssessment assess(Album album, final Platform platform) {
        CoverArtAssessment assessment;
        final StorageNode sn = getFirstStorageNode();
        final String msg =
                "Failed to read " + sn + " to check for absence of cover art. Will return failure";

        List<Artwork> artwork;
        try {
            // A missing node is handed off before any attempt to read artwork from it.
            if (!sn.exists()) {
                return CoverArtUtils.handleFileNotFoundWhenAssessing(sn, album);
            }
            artwork = sn.getArtwork();
        } catch (IOException ex) {
            LOG.warn(msg, ex);
            return new FailedEmbeddedCoverArtAssessment(msg);
        } catch (UnsupportedPropertyRetrievalException ex) {
            LOG.warn(msg, ex);
            return new FailedEmbeddedCoverArtAssessment(msg);
        }
        if ((artwork == null)
                || (artwork.isEmpty())) {
            assessment = new CompliantNotEmbeddedCoverArtAssessment();
        } else {
            // The non-compliant result carries the installer that will strip the art.
            assessment = new EmbeddedButShouldntBeAssessment(getInstaller(album,platform));
        }
        return assessment;
    }

    @Override
    protected StorageStrategyInstaller getWrappedStorageStrategyInstaller(
            Album album, Platform platform) {
        // Only the first storage node is changed; the pre-work runs as part of installation.
        return new RemovedEmbeddedArtStorageStrategyInstaller(getFirstStorageNode(),
                createPreWork());
    }
}
