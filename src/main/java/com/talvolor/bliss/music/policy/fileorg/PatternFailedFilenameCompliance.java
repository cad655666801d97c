/*
 * Compliance result used when the filename pattern is missing or fails to lex. It is built from
 * the given parts, with the fixed title "File pattern failed" and a null thumbnail.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.music.conceptual.model.ComplianceFromParts;

import java.net.URI;

class PatternFailedFilenameCompliance extends ComplianceFromParts<FilenameComplianceAssessmentPart>
{
    public PatternFailedFilenameCompliance(final FilenameComplianceAssessmentPart... complianceAssessmentParts)
    {
        super(complianceAssessmentParts);
    }

    public String getTitle()
    {
        return "File pattern failed";
    }

    public URI getThumbnail()
    {
        return null;
    }
}
