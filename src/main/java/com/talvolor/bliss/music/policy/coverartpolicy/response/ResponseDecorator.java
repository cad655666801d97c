package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;

/**
 * Decorates a response with additional behaviour - this usually indicates whether it is trusted or needs manual
 * approval
 */
public interface ResponseDecorator {
    /**
     * Given the assessment that produced the response, returns the response to use in its place,
     * which may be the same one.
     */
    Response wrap(CoverArtAssessment assessmentSource, Response response);
}
