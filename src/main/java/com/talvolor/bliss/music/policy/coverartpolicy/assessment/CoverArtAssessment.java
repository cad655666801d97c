package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.Response;

import java.util.Collection;

/**
 * Represents an assessment of some aspect of cover art for an album.
 */
public interface CoverArtAssessment
{
    /** @return name of this assessment */
    String getName();

    /** @return true if we think the assessment is compliant */
    boolean isCompliant();

    /** Allow the policy to govern how to make the assessment compliant */
    Collection<? extends Response> getResponses(AlbumCoverArtAssessment albumCoverArtAssessment, HttpClientConfiguration httpConfig);

    /** Accept a visitor */
    void accept(AssessmentVisitor assessmentVisitor);

    /** @return a detailed description of the assessment */
    String getDescription();

    /** @return a brief summary of the assessment */
    String getSummary();
}
