package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

/**
 * Marker for assessments caused by the structure of a file, such as a tag type
 * that cannot hold embedded art.
 */
public interface StructuralAssessment extends CoverArtAssessment {

}
