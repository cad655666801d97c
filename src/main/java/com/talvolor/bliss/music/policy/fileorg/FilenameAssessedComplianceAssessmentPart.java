/*
 * Adds the assessed track and its expected and actual path text to a filename compliance part.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.model.Track;

public interface FilenameAssessedComplianceAssessmentPart extends FilenameComplianceAssessmentPart
{
    Track getTrack();

    String getExpected();

    String getActual();
}
