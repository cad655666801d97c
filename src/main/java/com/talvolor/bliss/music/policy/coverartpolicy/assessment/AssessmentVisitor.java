package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.policy.coverartpolicy.AlbumCoverArtCompliance;
import com.talvolor.bliss.platform.model.Platform;

/**
 * Callback with one visit overload per assessment kind, plus reset and createCompliance;
 * AlbumCoverArtAssessmentImpl calls reset before a walk and createCompliance after it.
 */
public interface AssessmentVisitor {

    void visit(FileCoverArtAssessment fileAssessment);

    void visit(EmbeddedCoverArtAssessment embeddedAssessment);

    void visit(AlbumCoverArtAssessment albumAssessment);

    void visit(SizeCoverArtAssessment sizeAssessment);

    void visit(DataSizeCoverArtAssessment dataSizeAssessment);

    AlbumCoverArtCompliance createCompliance(Platform platform);

    void reset();

    void visit(CouldntReadCoverArtAssessment couldntReadAssessment);

    void visit(MissingArtCoverArtAssessment missingArtAssessment);

    void visit(ImageFormatCoverArtAssessment imageFormatAssessment);

}
