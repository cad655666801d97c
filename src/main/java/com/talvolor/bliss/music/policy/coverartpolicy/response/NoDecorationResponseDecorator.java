package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;

/**
 * Leaves the response as indicated but does not add any further decoration to it
 */
public class NoDecorationResponseDecorator implements ResponseDecorator {
    public static final ResponseDecorator INSTANCE = new NoDecorationResponseDecorator();

    private NoDecorationResponseDecorator() {
    }

    @Override
    public Response wrap(CoverArtAssessment assessmentSource, Response response) {
        // Returns the same response object unchanged, so it keeps whatever behaviour it already
        // has.
        return response;
    }
}
