/*
 * Wraps every response as a ManualWrappedResponse without looking at the assessment. The private
 * constructor leaves INSTANCE as the one object to use.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;

/**
 * Wraps the given responses as instances of {@link ManualWrappedResponse}
 */
public class ManualResponseDecorator implements ResponseDecorator {
    public static final ResponseDecorator INSTANCE = new ManualResponseDecorator();

    private ManualResponseDecorator() {
    }

    @Override
    public Response wrap(CoverArtAssessment assessmentSource, Response response) {
        return new ManualWrappedResponse(response);
    }
}
