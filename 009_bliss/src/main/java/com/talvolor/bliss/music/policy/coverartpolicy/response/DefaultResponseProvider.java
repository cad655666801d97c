/*
 * Default provider: its responses are the decorated responses collected from the album
 * assessment's child assessments. The storage installer is taken from the album assessment once,
 * at construction. It is used when reapplying already compliant art, and that response is
 * decorated at album level.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.music.policy.coverartpolicy.UserResponseCoverArtAssist;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessment;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.google.common.collect.Lists;

import java.util.Collection;

public class DefaultResponseProvider extends AbstractResponseProviderWithParts
{
    private final StorageStrategyInstaller storageStrategyInstaller;

    public DefaultResponseProvider(
            HttpClientConfiguration httpConfig, 
            Collection<ImageInfo> extantCompliantArt, 
            ResponseDecorator decorator, 
            AlbumCoverArtAssessment albumAssessment)
    {
        super(httpConfig, extantCompliantArt, albumAssessment, decorator);
        // Captured once, so later changes to the assessment's installer do not reach reapply
        // responses built by this provider.
        this.storageStrategyInstaller = albumAssessment.getStorageStrategyInstaller();
    }
    
    @Override
    public Collection<Response> getResponses() {
        // Copies the children's responses into a new mutable list owned by the caller.
        Collection<Response> responses = Lists.newArrayList();
        responses.addAll(addFromChildren());
        return responses;
    }
    
    @Override
    protected Response createReapplyResponse(ImageInfo extantCompliant) {
        // Passes 0.75 as the second argument, whereas the lazy definite lookup response passes 1.0
        // to the same constructor.
        return decorate(new UserResponseCoverArtAssist(extantCompliant, 0.75, storageStrategyInstaller));
    }
}
