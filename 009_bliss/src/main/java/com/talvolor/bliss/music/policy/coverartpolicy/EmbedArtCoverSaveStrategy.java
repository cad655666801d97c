/*
 * Assesses whether a track's first storage node holds usable embedded cover art and supplies the
 * installer for fixing it. Assessment is a chain that returns at the first failing check: a
 * missing file, a tag format that needs ID3v2, the delegated art-count strategy, absent or
 * unreadable art, a null stream, then the mime type. Only if all of these pass does it return a
 * compliant result holding the constraint assessments. IO and unsupported-property errors become a
 * failed assessment.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CompliantCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CompliantEmbeddedCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CouldntDetermineSizeCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.FailedEmbeddedCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.IncorrectMimetypeForArtworkAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.MissingEmbeddedArtCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.RequiresId3v2TagForEmbeddedArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.SizeCoverArtAssessment;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.TagSupport;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.util.ImageFormat;
import com.talvolor.util.Option;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class EmbedArtCoverSaveStrategy extends EmbeddedArtCoverSaveStrategy {

	private static final Logger LOG = Logger.getLogger(EmbedArtCoverSaveStrategy.class);

	/**
	 * Assessors run against the first embedded artwork; their results end up in the compliant
	 * assessment.
	 */
	private final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints;
	/**
	 * Delegate that gates assessment through its own result and supplies the installer for every
	 * outcome that carries one.
	 */
	private final CoverArtStorageStrategy artCountStrategy;

	public EmbedArtCoverSaveStrategy(
			Track track,
			Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints,
			CoverArtStorageStrategy artCountStrategy,
			boolean takeBackups) {
		super(track, takeBackups);
		this.constraints = constraints;
		this.artCountStrategy = artCountStrategy;
	}

	@Override
	public StorageStrategyInstaller getInstaller(Album album) {
		return artCountStrategy.getInstaller(album);
	}
	
	@Override
	public CoverArtAssessment assess(Album album) {
		
		StorageNode sn = getFirstStorageNode();
		
		String msg = "Failed to assess embedded art for " + sn.getIdentifer();
		
		try {
		
			// A vanished file is treated as a stale model and reported compliant, not as a
			// failure.
			if (!sn.exists()) {
				return CoverArtUtils.handleFileNotFoundWhenAssessing(sn, album);
			}
			
			// Only the ID3v1-requires-ID3v2 answer is handled specially; every other support
			// answer continues to the full check.
			switch (sn.supports(CommonTags.COVER_ART)) {
			case ID3V1_REQUIRES_ID3V2:
				return new RequiresId3v2TagForEmbeddedArtAssessment(sn);
			default:
				CoverArtAssessment countAssessment = artCountStrategy.assess(album);
				
				// A non-compliant result from the count strategy is returned as is, before any
				// artwork is read.
				if (!countAssessment.isCompliant()) {
					return countAssessment;
				}
				
				List<Artwork> existingArt = getExistingReadableArt(sn);
				
				if (LOG.isDebugEnabled()) {
					LOG.debug("All art for " + sn + ": " + existingArt);
				}
				
				// The fully qualified name is needed because this package has its own
				// CoverArtUtils class. Only the first artwork's readability is checked.
				if (existingArt.isEmpty() || !com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils
						.canBeRead(existingArt.iterator().next())) {
					return new MissingEmbeddedArtCoverArtAssessment(getInstaller(album), sn);
				}
				
				Artwork artwork = existingArt.iterator().next();
				
				// The stream is opened only to confirm the data can be reached and is closed at
				// once; a null stream counts as missing art.
				InputStream is = artwork.openInputStream();
				try {
					if (is == null) {
						return new MissingEmbeddedArtCoverArtAssessment(getInstaller(album), sn);
					}
				} finally {
					if (is != null) is.close();
				}
				
				final StorageStrategyInstaller installer = getInstaller(album);
				
				// Constraint failures don't stop the chain; they are only recorded in the
				// compliant result returned at the end.
				CoverArtAssessment[] constraintAssessment = 
						CoverArtUtils.assessAgainstConstraints(artwork, installer, createContext(album), constraints);
				
				final CoverArtLocation locationForSavedCoverArt = getLocationForSavedCoverArt(album);
				
				Option<SizeCoverArtAssessment> sizeAssessmentOption = CoverArtUtils.findSizeAssessment(constraintAssessment);
				// Without a size result among the constraint assessments, a new
				// CouldntDetermineSizeCoverArtAssessment is passed instead.
				CoverArtAssessment metadataAssessment = assessArtworkMetadata(artwork,
						sizeAssessmentOption.getOrElse(new CouldntDetermineSizeCoverArtAssessment()), album);
				
				if (!metadataAssessment.isCompliant()) {
					return metadataAssessment;
				}
				
				if (LOG.isDebugEnabled()) {
					LOG.debug("Constraint assessments: " + Arrays.toString(constraintAssessment));
				}
				
				return new CompliantEmbeddedCoverArtAssessment(
							locationForSavedCoverArt, constraintAssessment);
				
			}
			
		} catch (IOException e) {
			LOG.warn(msg, e);
			return new FailedEmbeddedCoverArtAssessment(msg);
		} catch (UnsupportedPropertyRetrievalException e) {
			LOG.warn(msg, e);
			return new FailedEmbeddedCoverArtAssessment(msg);
		}
	}

	/**
	 * Returns the shared compliant instance for a full mime type such as image/png. A null type or
	 * the bare "image" yields an assessment holding the type, save location, size result and
	 * installer.
	 */
	private CoverArtAssessment assessArtworkMetadata(Artwork existingArt,
			CoverArtAssessment sizeAssessment,
			Album album) {
		
		ImageFormat imageFormat = existingArt.getImageFormat();
		
		// a missing mime type or a bare "image" without subtype is not acceptable
		if (imageFormat.getMimeType() != null && !imageFormat.getMimeType().equals("image")) {
			return CompliantCoverArtAssessment.INSTANCE;
		}
		
		return new IncorrectMimetypeForArtworkAssessment(
				imageFormat.getMimeType(),
				this.getLocationForSavedCoverArt(album),
				sizeAssessment,
				getInstaller(album));
		
	}

}
