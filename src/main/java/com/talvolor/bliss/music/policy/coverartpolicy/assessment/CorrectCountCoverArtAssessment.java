/*
 * Childless count assessment that is always compliant.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

public class CorrectCountCoverArtAssessment extends DefaultCoverArtAssessment {

    public CorrectCountCoverArtAssessment() {
    }

    @Override
    public boolean isCompliant() {
        return true;
    }



}
