/*
 * Childless assessment that is always compliant and takes its name from the default name. It
 * serialises as an empty proxy whose readResolve returns a new instance.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Assess compliant non-fully-embedded {@link CoverArtAssessment}.
 */
public class CompliantNotEmbeddedCoverArtAssessment extends CompliantAggregatedCoverArtAssessment implements Serializable {


    public CompliantNotEmbeddedCoverArtAssessment() {
        // No children, so isCompliant falls straight to the own check, which always holds.
        super();
    }

    private Object writeReplace() throws ObjectStreamException {
        return new CompliantNotEmbeddedCoverArtAssessmentSerialisationProxy();
    }

    private static final class CompliantNotEmbeddedCoverArtAssessmentSerialisationProxy implements Serializable {
        private Object readResolve() throws ObjectStreamException {
            return new CompliantNotEmbeddedCoverArtAssessment();
        }
    }
}
