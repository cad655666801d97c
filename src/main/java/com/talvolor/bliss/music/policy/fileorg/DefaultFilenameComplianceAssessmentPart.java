/*
 * Base for file path assessment parts. It fixes the summary to "File path", the source to
 * FileOrgPolicy.NAME and the id to CAP_ID. It answers track, actual-path and expected-path queries
 * from a typed record that the subclass supplies along with a state and description. The nested
 * proxy base holds just that record, so subclass proxies can rebuild their part from it.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.DefaultComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.MusicPolicyName;

import java.io.Serializable;

public abstract class DefaultFilenameComplianceAssessmentPart<T extends FilenameAssessmentRecord> extends
        DefaultComplianceAssessmentPart implements FilenameAssessedComplianceAssessmentPart
{
    /**
     * The id is keyed by this class's simple name and carries the summary "Incorrect file paths".
     * FileOrgPolicy reports it as its only applied assessment type.
     */
    public static final ComplianceAssessmentIdentification CAP_ID = ComplianceAssessmentIdentification.valueOf(
            DefaultFilenameComplianceAssessmentPart.class.getSimpleName()).withSummary("Incorrect file paths");

    protected static abstract class DefaultFilenameComplianceAssessmentPartSerialisationProxy<T extends FilenameAssessmentRecord>
            implements Serializable
    {
        protected final T assessmentRecord;

        public DefaultFilenameComplianceAssessmentPartSerialisationProxy(final T assessmentRecord)
        {
            this.assessmentRecord = assessmentRecord;
        }
    }

    protected final T assessmentRecord;

    public DefaultFilenameComplianceAssessmentPart(final T assessmentRecord, final ComplianceState compliant,
            final String description)
    {
        // The label "File path" passed here is the same text that getSummary returns.
        super("File path", compliant, description);
        this.assessmentRecord = assessmentRecord;
    }

    @Override
    public Track getTrack()
    {
        // The track is read directly from the record's field, while actual and expected go through
        // the record's getters.
        return assessmentRecord.track;
    }

    @Override
    public String getActual()
    {
        return assessmentRecord.getActual();
    }

    @Override
    public String getExpected()
    {
        return assessmentRecord.getExpected();
    }

    public MusicPolicyName getSource()
    {
        return FileOrgPolicy.NAME;
    }

    public String getSummary()
    {
        return "File path";
    }

    @Override
    public ComplianceAssessmentIdentification getId()
    {
        return CAP_ID;
    }
}
