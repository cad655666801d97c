/*
 * Assesses whether the first node holds exactly one embedded artwork. Every entry counts, even
 * empty or unreadable ones. None gives a missing assessment that carries an installer; more than
 * one gives an incorrect-count assessment expecting one; exactly one passes. The installer cuts
 * the node down to a single artwork after merging in the new image. Backups are never taken,
 * because the constructor always passes false.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CorrectCountCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.FailedEmbeddedCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.IncorrectArtCountEmbeddedArtCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.MissingEmbeddedArtCoverArtAssessment;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class EnforceOneEmbeddedArtCountStorageStrategy extends EmbeddedArtCoverSaveStrategy {

	private static final Logger LOG = Logger.getLogger(EnforceOneEmbeddedArtCountStorageStrategy.class);

	public EnforceOneEmbeddedArtCountStorageStrategy(Track track) {
		// takeBackups is false, so createPreWork always returns the no-op work.
		super(track, false);
	}

	@Override
	public CoverArtAssessment assess(Album album) {
		StorageNode firstStorageNode = getFirstStorageNode();
		try {
			// Unfiltered list, so broken images still count toward the total.
			List<Artwork> existingArt = getAllExistingArt(firstStorageNode);
			if (existingArt == null || existingArt.isEmpty()) {
				return new MissingEmbeddedArtCoverArtAssessment(getInstaller(album), firstStorageNode);
			} else if (existingArt.size() > 1) {
				// For example, three embedded images give an assessment with expected 1 and actual
				// 3.
				return new IncorrectArtCountEmbeddedArtCoverArtAssessment(1, existingArt.size(), firstStorageNode);
			}
		} catch (IOException e) {
			String msg = new StringBuilder().append("Failed to assess embedded art for ").append(firstStorageNode.getIdentifer()).toString();
			LOG.warn(msg, e);
			return new FailedEmbeddedCoverArtAssessment(msg);
		} catch (UnsupportedPropertyRetrievalException e) {
			String msg = new StringBuilder().append("Failed to assess embedded art for ").append(firstStorageNode.getIdentifer()).append(" because cover art was not supported").toString();
			LOG.warn(msg, e);
			// Unlike an incorrect count, an unsupported tag is a failure and carries no installer.
			return new FailedEmbeddedCoverArtAssessment(msg);
		}
		return new CorrectCountCoverArtAssessment();
	}

	@Override
	public StorageStrategyInstaller getInstaller(Album album) {
		// The installer for a count of 1 keeps only one artwork, preferring a front cover.
		return new EnforceArtCountStorageStrategyInstaller(1, getFirstStorageNode(), createPreWork());
	}

}
