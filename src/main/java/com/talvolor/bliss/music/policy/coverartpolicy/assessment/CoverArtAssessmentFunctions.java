/*
 * Adapts getResponses into a Guava Function, so that response collections can be gathered from
 * many assessments with the same album assessment and HTTP configuration bound in.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.Response;
import com.google.common.base.Function;

import java.util.Collection;

public class CoverArtAssessmentFunctions
{

    public static Function<? super CoverArtAssessment, Collection<? extends Response>> responses(final AlbumCoverArtAssessment albumCoverArtAssessment, final HttpClientConfiguration httpConfig)
    {
        return new Function<CoverArtAssessment,Collection<? extends Response>>()
        {
            @Override
            public Collection<? extends Response> apply(final CoverArtAssessment assessment)
            {
                // Each apply call asks the assessment afresh; nothing is cached.
                return assessment.getResponses(albumCoverArtAssessment, httpConfig);
            }
        };

    }
}
