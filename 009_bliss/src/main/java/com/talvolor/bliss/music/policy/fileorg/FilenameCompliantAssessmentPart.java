/*
 * Records a track whose path already matches the pattern. It always has COMPLIANT state and a
 * description naming the track and its path. Serialization writes a proxy holding only the
 * assessment record, and readResolve rebuilds the part, and so its description, from it.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;

import java.io.ObjectStreamException;
import java.io.Serializable;

class FilenameCompliantAssessmentPart extends DefaultFilenameComplianceAssessmentPart<FilenameCompliantAssessmentRecord>
        implements Serializable
{
    private static final class FilenameCompliantAssessmentPartSerialisationProxy
            extends
            DefaultFilenameComplianceAssessmentPart.DefaultFilenameComplianceAssessmentPartSerialisationProxy<FilenameCompliantAssessmentRecord>
    {
        public FilenameCompliantAssessmentPartSerialisationProxy(final FilenameCompliantAssessmentRecord assessmentRecord)
        {
            super(assessmentRecord);
        }

        private Object readResolve() throws ObjectStreamException
        {
            return new FilenameCompliantAssessmentPart(assessmentRecord);
        }
    }

    public FilenameCompliantAssessmentPart(final FilenameCompliantAssessmentRecord assessmentRecord)
    {
        // For a track named Song at /a/b.mp3, the description is "Song"'s path: /a/b.mp3 is
        // correct, with the name in double quotes.
        super(assessmentRecord, ComplianceState.COMPLIANT, new StringBuilder("\"")
                .append(assessmentRecord.track.getName().get()).append("\"'s path: ").append(assessmentRecord.actual)
                .append(" is correct").toString());
    }

    private Object writeReplace() throws ObjectStreamException
    {
        // Only the record is written, since the state and description can both be derived again
        // from it.
        return new FilenameCompliantAssessmentPartSerialisationProxy(assessmentRecord);
    }
}
