/*
 * Judges one track's embedded art by reading the art from its first storage node and passes only
 * when at least one readable picture is found. A null or empty list gives a missing-art assessment
 * that carries an installer, and a failed read gives a failed assessment that carries a message.
 * The installer embeds the new art and keeps the other picture types, so it does not limit how
 * many pictures remain.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CorrectCountCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.FailedEmbeddedCoverArtAssessment;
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
 * A {@link CoverArtSaveStrategy}  that only embeds i.e. puts cover art inside the music {@link com.talvolor.bliss.platform.storage.StorageNode}
 * and will fail any assessment if there is no embedded art present.
 *
 */
public class EnforceAtLeastOneEmbeddedArtCountStorageStrategy extends EmbeddedArtCoverSaveStrategy {


    private static final Logger LOG = Logger.getLogger(EnforceAtLeastOneEmbeddedArtCountStorageStrategy.class);

    /**
     * Cannot be null.
     * @param track
     */
    public EnforceAtLeastOneEmbeddedArtCountStorageStrategy(Track track, boolean takeBackups) {
        super(track, takeBackups, Functions.identity());
    }

    @Override
    public CoverArtAssessment assess(Album album, Platform platform) {
        StorageNode firstStorageNode = getFirstStorageNode();
        try {
            // Only readable art is asked for here, so the count is taken from what
            // getExistingReadableArt returns rather than from every picture stored in the node.
            List<Artwork> existingArt = getExistingReadableArt(firstStorageNode);
            if (existingArt == null || existingArt.isEmpty()) {
                // The installer comes from getInstaller, so a caller acting on this assessment can
                // add the missing art to the same node.
                return new MissingEmbeddedArtCoverArtAssessment(getInstaller(album, platform), firstStorageNode);
            }
        } catch (IOException ioe) {
            String msg = "Failed to assess embedded art for "  + firstStorageNode.getIdentifer();
            LOG.warn(msg, ioe);
            // An I/O failure is reported as a failed assessment rather than a missing-art one, so
            // no installer is offered.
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
        // This installer writes the pruned list with the new art at its head, which satisfies the
        // at-least-one rule without removing pictures of other types.
        return new EmbeddedInstallStorageStrategyInstaller(getFirstStorageNode(), createPreWork());
    }

}
