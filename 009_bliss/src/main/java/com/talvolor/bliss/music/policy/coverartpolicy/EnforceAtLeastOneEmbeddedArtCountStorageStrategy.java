/*
 * Assesses whether the first node holds at least one readable embedded artwork; empty or
 * unreadable images don't count. If none is found, the assessment carries an installer that adds
 * the new cover to the front of the existing list and keeps other picture types. A failure to read
 * the tag gives a failed assessment rather than an exception. Backups are taken only when the
 * constructor's flag asks for them.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CorrectCountCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.FailedEmbeddedCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.MissingEmbeddedArtCoverArtAssessment;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Requires at least one readable embedded artwork in the first storage node of the track, embedding cover art there when none is present
 */
public class EnforceAtLeastOneEmbeddedArtCountStorageStrategy extends EmbeddedArtCoverSaveStrategy {

	private static final Logger LOG = Logger.getLogger(EnforceAtLeastOneEmbeddedArtCountStorageStrategy.class);


	/**
	 * With takeBackups true, every installer this strategy builds copies the current embedded
	 * image aside before writing.
	 */
	public EnforceAtLeastOneEmbeddedArtCountStorageStrategy(Track track, boolean takeBackups) {
		super(track, takeBackups);
	}

	@Override
	public CoverArtAssessment assess(Album album) {
		StorageNode firstStorageNode = getFirstStorageNode();
		try {
			// Uses the filtered list, so a node whose only art is zero bytes or unreadable counts
			// as missing.
			List<Artwork> existingArt = getExistingReadableArt(firstStorageNode);
			// The readable list is never null; the null test only adds defence.
			if (existingArt == null || existingArt.isEmpty()) {
				return new MissingEmbeddedArtCoverArtAssessment(getInstaller(album), firstStorageNode);
			}
		} catch (IOException ioe) {
			String msg = new StringBuilder().append("Failed to assess embedded art for ").append(firstStorageNode.getIdentifer()).toString();
			LOG.warn(msg, ioe);
			// I/O problems give a failed assessment, so one bad file doesn't stop the caller.
			return new FailedEmbeddedCoverArtAssessment(msg);
		} catch (UnsupportedPropertyRetrievalException e) {
			String msg = new StringBuilder().append("Failed to assess embedded art for ").append(firstStorageNode.getIdentifer()).append(" because cover art was not supported").toString();
			LOG.warn(msg, e);
			return new FailedEmbeddedCoverArtAssessment(msg);
		}
		// Any count of one or more passes; for example, three readable images are correct.
		return new CorrectCountCoverArtAssessment();
	}

	@Override
	public StorageStrategyInstaller getInstaller(Album album) {
		// A plain embedded installer, so art of other picture types stays next to the new cover.
		return new EmbeddedInstallStorageStrategyInstaller(getFirstStorageNode(), createPreWork());
	}

}
