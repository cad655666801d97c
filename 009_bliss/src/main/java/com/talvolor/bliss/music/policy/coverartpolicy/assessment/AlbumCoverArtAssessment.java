/*
 * Contract for the top-level assessment of one album: it exposes the album, the storage strategy
 * installer, the constraint assessors, the size assessments, the child assessments and a way to
 * produce the album's compliance from them.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.coverartpolicy.AlbumCoverArtCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtConstraintsAssessor;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;

import java.util.Collection;

/** Describes collection of {@link CoverArtAssessment}s assessed as a cohesive group for an {@link Album} with a particular storage strategy installer.
 */
public interface AlbumCoverArtAssessment  extends CoverArtAssessment {
    Album getAlbum();

    StorageStrategyInstaller getStorageStrategyInstaller();

    /**
     * AlbumCoverArtAssessmentImpl.getConstraintsAsArray turns these assessors into a plain
     * CoverArtConstraints array.
     */
    Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> getConstraints();

    CoverArtConstraintsAssessor<CoverArtSizeConstraints> getSizeConstraints();

    Collection<? extends HasSizeCoverArtAssessment> getSizeAssessments();

    Collection<? extends CoverArtAssessment> getChildren();

    AlbumCoverArtCompliance createCompliance() ;
}
