/*
 * Guava predicates over cover art assessments; UNCOMPLIANT matches an assessment whose isCompliant
 * returns false, for use when filtering.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.google.common.base.Predicate;

/**
 * Predicates
 */
public class CoverArtAssessmentPredicates
{
    private CoverArtAssessmentPredicates()
    {
    }

    public static final Predicate<CoverArtAssessment> UNCOMPLIANT = new Predicate<CoverArtAssessment>()
    {
        @Override
        public boolean apply(CoverArtAssessment assessment)
        {
            return !assessment.isCompliant();
        }
    };

}
