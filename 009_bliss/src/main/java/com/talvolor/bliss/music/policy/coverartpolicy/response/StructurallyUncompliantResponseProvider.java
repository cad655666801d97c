/*
 * Default provider whose responses are all wrapped by the manual response decorator instead of one
 * chosen by the caller.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessment;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;

import java.util.Collection;

public class StructurallyUncompliantResponseProvider extends DefaultResponseProvider
{
    public StructurallyUncompliantResponseProvider(HttpClientConfiguration httpConfig, Collection<ImageInfo> extantCompliantArt, AlbumCoverArtAssessment albumAssessment)
    {
        // The parent constructor takes the decorator before the assessment, the reverse of this
        // constructor's order.
        super(httpConfig, extantCompliantArt, ManualResponseDecorator.INSTANCE, albumAssessment);
    }
}
