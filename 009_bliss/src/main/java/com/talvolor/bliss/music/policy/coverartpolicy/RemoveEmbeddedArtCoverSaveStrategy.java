/*
 * Save strategy for a track whose policy is that no cover art is embedded. It reads the artwork of
 * the track's first storage node. A null or empty artwork list counts as compliant, while any
 * artwork yields an assessment carrying an installer that removes it. A missing file is handled by
 * CoverArtUtils, and read failures become a failed assessment instead of an exception.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CompliantNotEmbeddedCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.EmbeddedButShouldntBeAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.FailedEmbeddedCoverArtAssessment;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class RemoveEmbeddedArtCoverSaveStrategy extends EmbeddedArtCoverSaveStrategy {
    
    static final Logger LOG = Logger.getLogger(RemoveEmbeddedArtCoverSaveStrategy.class);
    
    public RemoveEmbeddedArtCoverSaveStrategy(Track track, boolean takeBackups) {
        super(track, takeBackups);
    }
    
    /**
     * Returns true for a null or empty artwork list; unlike in assess, read errors here are thrown
     * to the caller.
     */
    protected boolean compliesTest(StorageNode storageNode) throws IOException, UnsupportedPropertyRetrievalException {
        List<Artwork> artwork = storageNode.getArtwork();
        if (artwork == null || artwork.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    
    @Override
    public CoverArtAssessment assess(Album album) {
        final StorageNode sn = getFirstStorageNodeFlushed();
        final String msg = "Failed to read " + sn + " to check for absence of cover art. Will return failure";
        
        List<Artwork> artwork;
        try {
            // Existence is checked before reading, so a missing file gets its own assessment
            // instead of going down the IOException path.
            if (!sn.exists()) {
                return CoverArtUtils.handleFileNotFoundWhenAssessing(sn, album);
            }
            
            artwork = sn.getArtwork();
            
        } catch (IOException e) {
            // Both exception types log the same message and return the same failed assessment.
            LOG.warn(msg, e);
            return new FailedEmbeddedCoverArtAssessment(msg);
        } catch (UnsupportedPropertyRetrievalException e) {
            LOG.warn(msg, e);
            return new FailedEmbeddedCoverArtAssessment(msg);
        }

        if (artwork == null || artwork.isEmpty()) {
            return new CompliantNotEmbeddedCoverArtAssessment();
        } else {
            // The assessment carries an installer built for this album, so acting on it removes
            // the embedded artwork.
            return new EmbeddedButShouldntBeAssessment(getInstaller(album));
        }
    }

    @Override
    public StorageStrategyInstaller getInstaller(Album album) {
        // Built from the first storage node and the pre-work returned by createPreWork.
        return new RemovedEmbeddedArtStorageStrategyInstaller(getFirstStorageNode(), createPreWork());
    }
}
