package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.policy.coverartpolicy.AlbumCoverArtCompliance;

/**
 * Propagate an Assessment visitor, which can be used to highlight a category of assessments and then query them.
 */
public interface AssessmentVisitor {
    void visit(FileCoverArtAssessment fileAssessment);

    void visit(EmbeddedCoverArtAssessment embeddedAssessment);

    void visit(AlbumCoverArtAssessment albumAssessment);

    void visit(SizeCoverArtAssessment sizeAssessment);

    void visit(DataSizeCoverArtAssessment dataSizeAssessment);

    /**
     * Reads only what earlier visit calls gathered, so call it after the tree has been walked.
     */
    AlbumCoverArtCompliance createCompliance();

    /**
     * Call this before each new walk so results from an earlier pass do not carry over.
     */
    void reset();

    void visit(CouldntReadCoverArtAssessment couldntReadAssessment);

    void visit(MissingArtCoverArtAssessment missingArtAssessment);
}
