package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

/**
 * Cover art assessment to do with embedded art
 */
public interface EmbeddedCoverArtAssessment extends StorageCoverArtAssessment
{
    /**
     * Shares the "Embedded" text used as the summary of EmbeddedButShouldntBeAssessment.
     */
    public static final String NAME = "Embedded";
}
