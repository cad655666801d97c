/*
 * Wraps every response as an AutomatableWrappedResponse, and the assessment passed in plays no
 * part. The constructor is private, so the shared INSTANCE is the one object to use.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;

/**
 * Wraps a response as an {@link AutomatableWrappedResponse} regardless of the source
 */
public class AlwaysAutomaticResponseDecorator implements ResponseDecorator {
    public static final ResponseDecorator INSTANCE = new AlwaysAutomaticResponseDecorator();

    private AlwaysAutomaticResponseDecorator() {
    }

    @Override
    public Response wrap(CoverArtAssessment assessmentSource, Response response) {
        return new AutomatableWrappedResponse(response);
    }
}
