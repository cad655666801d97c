/*
 * Judges one track's embedded art in its first storage node and passes only when exactly one
 * picture is present. No art gives a missing-art assessment with an installer, two or more
 * pictures give an incorrect-count assessment, and read failures give a failed assessment. The
 * installer reduces the node to a single picture, and backups are always turned off here.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CorrectCountCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.FailedEmbeddedCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.IncorrectArtCountEmbeddedArtCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.MissingEmbeddedArtCoverArtAssessment;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.google.common.base.Functions;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A {@link CoverArtSaveStrategy} that only embeds i.e. puts cover art inside the music {@link StorageNode}
 * and fails any assessment if there isn't exactly one embedded art present.
 *
 */
public class EnforceOneEmbeddedArtCountStorageStrategy extends EmbeddedArtCoverSaveStrategy {

    private static final Logger LOG = Logger.getLogger(EnforceOneEmbeddedArtCountStorageStrategy.class);

    /**
     * Cannot be null.
     * @param track
     */
    public EnforceOneEmbeddedArtCountStorageStrategy(Track track) {
        // The backup flag is fixed at false, unlike the at-least-one strategy, which lets the
        // caller choose it.
        super(track, false, Functions.identity());
    }

    @Override
    public CoverArtAssessment assess(Album album, Platform platform) {
        StorageNode firstStorageNode = getFirstStorageNode();
        try {
            // All art is counted, not only readable art, so a second picture that cannot be read
            // still makes the count wrong.
            List<Artwork> existingArt = getAllExistingArt(firstStorageNode);
            if (existingArt == null || existingArt.isEmpty()) {
                return new MissingEmbeddedArtCoverArtAssessment(getInstaller(album, platform), firstStorageNode);
            } else if (existingArt.size() > 1) {
                // For example, a node holding three pictures yields an assessment with expected 1
                // and found 3. Unlike the missing case, this assessment is not given an installer.
                return new IncorrectArtCountEmbeddedArtCoverArtAssessment(1, existingArt.size(), firstStorageNode);
            }
        } catch (IOException ioe) {
            String msg = "Failed to assess embedded art for "  + firstStorageNode.getIdentifer();
            LOG.warn(msg, ioe);
            return new FailedEmbeddedCoverArtAssessment(msg);
        } catch (UnsupportedPropertyRetrievalException e) {
            String msg = "Failed to assess embedded art for "  + firstStorageNode.getIdentifer() + " because cover art was not supported";
            LOG.warn(msg, e);
            return new FailedEmbeddedCoverArtAssessment(msg);
        }
        return new CorrectCountCoverArtAssessment();
    }

    @Override
    protected StorageStrategyInstaller getWrappedStorageStrategyInstaller(Album album, Platform platform) {
        // The count of 1 passed here matches the single picture that assess expects.
        return new EnforceArtCountStorageStrategyInstaller(1, getFirstStorageNode(), createPreWork());
    }

}
