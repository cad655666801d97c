package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

/**
 * Base class for cover art that couldn't be assessed, e.g. because it couldn't be read. Such art
 * is never compliant.
 */
public abstract class FailedCoverArtAssessment extends DefaultCoverArtAssessment {

    @Override
    public boolean isCompliant() {
        return false;
    }

    @Override
    public String getDescription() {
        return "Couldn't assess the cover art";
    }
}
