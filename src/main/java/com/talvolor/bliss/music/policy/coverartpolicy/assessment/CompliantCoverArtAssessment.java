/*
 * The one shared assessment for an aspect that needs no change, which reports itself compliant.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import java.io.Serializable;

/**
 * An aspect of the cover art that needs nothing done.
 */
public final class CompliantCoverArtAssessment extends DefaultCoverArtAssessment implements Serializable {

    public static final CompliantCoverArtAssessment INSTANCE = new CompliantCoverArtAssessment();

    private CompliantCoverArtAssessment() {
    }

    /**
     * Returns the shared instance on deserialisation, so only one instance exists even after a
     * round trip.
     */
    private Object readResolve() {
        return INSTANCE;
    }

    @Override
    public boolean isCompliant() {
        return true;
    }

    @Override
    public String getDescription() {
        return "Compliant";
    }
}
