package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.coverartpolicy.AlbumCoverArtCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtConstraintsAssessor;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;

import java.util.Collection;

/**
 * Contract for an album's cover art assessment: it gives access to the album, the installer, the
 * constraint assessors (including the size one), the size assessments and the child assessments,
 * and builds an AlbumCoverArtCompliance for a given platform.
 */
public interface AlbumCoverArtAssessment extends CoverArtAssessment {

	Album getAlbum();

	StorageStrategyInstaller getStorageStrategyInstaller();

	Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> getConstraints();

	CoverArtConstraintsAssessor<CoverArtSizeConstraints> getSizeConstraints();

	Collection<? extends HasSizeCoverArtAssessment> getSizeAssessments();

	Collection<? extends CoverArtAssessment> getChildren();

	AlbumCoverArtCompliance createCompliance(Platform platform);

}
