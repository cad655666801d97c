/*
 * Assessment of art found embedded at a location, which a visitor sees through
 * visit(EmbeddedCoverArtAssessment) before its children. It serialises through a proxy holding a
 * copy of the children and the location, and readResolve rebuilds it with the same children and
 * location.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.model.CoverArtLocation;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * An explicit assessment of {@link CompliantHasArtCoverArtAssessment} embedded in other files.
 */
public class CompliantEmbeddedCoverArtAssessment extends CompliantHasArtCoverArtAssessment implements EmbeddedCoverArtAssessment, Serializable {
    public CompliantEmbeddedCoverArtAssessment(CoverArtLocation location, CoverArtAssessment ... childAssessments) {
        super(location, childAssessments);
    }

    private Object writeReplace() throws ObjectStreamException {
        // The children are copied into a new array, so the proxy does not share the live array.
        return new CompliantEmbeddedCoverArtAssessmentSerialisationProxy(getChildren().toArray(new CoverArtAssessment[getChildren().size()]), getCoverArtLocation());
    }

    private static final class CompliantEmbeddedCoverArtAssessmentSerialisationProxy extends CompliantHasArtCoverArtAssessmentSerialisationProxy {
        public CompliantEmbeddedCoverArtAssessmentSerialisationProxy(CoverArtAssessment[] children, CoverArtLocation location) {
            super(children, location);
        }

        private Object readResolve() throws ObjectStreamException {
            return new CompliantEmbeddedCoverArtAssessment(location, children);
        }
    }

    @Override
    public void accept(AssessmentVisitor assessmentVisitor) {
        // This node is visited before its children, so a visitor meets the embedded art before its
        // sub-assessments.
        assessmentVisitor.visit(this);
        acceptChildren(assessmentVisitor);
    }

    @Override
    public String getSummary() {
        // A fixed label, as embedded art has no file name to show.
        return "Embedded";
    }
}
