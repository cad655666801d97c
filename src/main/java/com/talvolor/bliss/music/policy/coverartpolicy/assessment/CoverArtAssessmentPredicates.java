/*
 * Guava predicates that split cover-art assessments by their isCompliant result.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

public class CoverArtAssessmentPredicates {

    private CoverArtAssessmentPredicates() {
    }

    /**
     * True for an assessment that reports non-compliant; the assessment must be non-null.
     */
    public static final Predicate<CoverArtAssessment> UNCOMPLIANT = new Predicate<CoverArtAssessment>() {
        @Override
        public boolean apply(final CoverArtAssessment assessment) {
            return !assessment.isCompliant();
        }
    };

    /**
     * Defined as the negation of UNCOMPLIANT, so both predicates always agree.
     */
    public static final Predicate<? super CoverArtAssessment> COMPLIANT = Predicates.not(UNCOMPLIANT);


}
