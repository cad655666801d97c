/*
 * Adds response decoration and child collection to the base provider. addFromChildren hands a
 * visitor to the album assessment. For each data-size, size, embedded or file assessment the
 * visitor is called with, it asks that assessment for its responses, passing the album assessment
 * and the HTTP configuration. It wraps each response with the decorator, keyed by that child
 * assessment, and gathers them into one list. Responses for the album level itself go through
 * decorate(Response), which keys the decorator on the album assessment.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.AlbumCoverArtCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.NullAlbumCoverArtCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AssessmentVisitor;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CouldntReadCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.DataSizeCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.EmbeddedCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.FileCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.SizeCoverArtAssessment;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;

abstract class AbstractResponseProviderWithParts extends AbstractResponseProvider {
    
    /**
     * Passed to each child assessment's getResponses so the children can make HTTP requests.
     */
    private final HttpClientConfiguration httpConfig;
    /**
     * Shared wrapper applied to every response this provider hands out, both album-level and
     * child-level.
     */
    private final ResponseDecorator decorator;

    public AbstractResponseProviderWithParts(HttpClientConfiguration httpConfig,
            Collection<ImageInfo> extantCompliantArt,
            AlbumCoverArtAssessment albumAssessment,
            ResponseDecorator decorator) {
        super(extantCompliantArt, albumAssessment);
        this.httpConfig = httpConfig;
        this.decorator = decorator;
    }
    
    /**
     * Album-level variant: uses the album assessment as the key for the decorator.
     */
    Response decorate(Response response) {
        return decorate(getAlbumAssessment(), response);
    }
    
    Response decorate(CoverArtAssessment assessment, Response response) {
        return decorator.wrap(assessment, response);
    }
    
    /**
     * Which assessments are visited, and in what order, is decided by the album assessment's
     * accept; this method only collects what the visitor is called with.
     */
    protected Collection<? extends Response> addFromChildren()
    {
        // Filled by the anonymous visitor below and emptied by its reset, so the list is shared
        // state between this method and the visitor.
        final Collection<Response> childResponses = Lists.newArrayList();
        final AlbumCoverArtAssessment albumAssessment = getAlbumAssessment();
        // why not just call getResponses() recursively? the decorator wouldn't be called then...
        albumAssessment.accept(new AssessmentVisitor()
        {
            private void decorateResponsesFromAssessment(final CoverArtAssessment assessment)
            {
                Collection<? extends Response> responses = assessment.getResponses(albumAssessment, httpConfig);
                // Collections2.transform gives a lazy view, but addAll copies its elements, so
                // decorate runs once per response at this point and the stored list holds the
                // wrapped responses.
                childResponses.addAll(Collections2.transform(responses, new Function<Response, Response>()
                {
                    @Override
                    public Response apply(Response response)
                    {
                        return decorate(assessment, response);
                    }
                }));
            }

            @Override
            public void visit(DataSizeCoverArtAssessment dataSizeAssessment)
            {
                decorateResponsesFromAssessment(dataSizeAssessment);
            }

            @Override
            public void visit(SizeCoverArtAssessment sizeAssessment)
            {
                decorateResponsesFromAssessment(sizeAssessment);
            }

            @Override
            public void visit(AlbumCoverArtAssessment albumLevelAssessment)
            {
                // deliberately don't decorate this, this is done higher up
            }

            @Override
            public void visit(EmbeddedCoverArtAssessment embeddedAssessment)
            {
                decorateResponsesFromAssessment(embeddedAssessment);
            }

            @Override
            public void visit(FileCoverArtAssessment fileAssessment)
            {
                decorateResponsesFromAssessment(fileAssessment);
            }

            // If accept calls reset, any responses gathered so far are dropped and collection
            // starts again.
            @Override
            public void reset()
            {
                childResponses.clear();
            }

            // Collecting responses builds no compliance result, so the null compliance instance is
            // returned.
            @Override
            public AlbumCoverArtCompliance createCompliance()
            {
                return NullAlbumCoverArtCompliance.INSTANCE;
            }
            
            @Override
            public void visit(CouldntReadCoverArtAssessment corruptedCoverArtAssessment) {}
            
        });
        return childResponses;
    }
}
