/*
 * Base class that gives assessments default behaviour: no responses, no visitor callback, an empty
 * description, and a summary cut from the description. Subclasses override only what differs.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.Response;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Default implementation doing nothing
 */
public abstract class DefaultCoverArtAssessment implements CoverArtAssessment
{
    /**
     * Package-private, so only classes in this package can extend it.
     */
    DefaultCoverArtAssessment()
    {
    }

    @Override
    public String getName()
    {
        return getClass().getSimpleName();
    }


    @Override
    public Collection<? extends Response> getResponses(AlbumCoverArtAssessment albumCoverArtAssessment, HttpClientConfiguration httpConfig)
    {
        // The shared empty list cannot be modified.
        return Collections.emptyList();
    }


    @Override
    public void accept(final AssessmentVisitor assessmentVisitor)
    {
    }


    @Override
    public String getDescription()
    {
        return "";
    }

    @Override
    public String getSummary()
    {
        // abbreviate keeps a description of up to ten characters as it is and cuts a longer one to
        // seven characters plus "...". For example, "Embedded, but shouldn't be" becomes
        // "Embedde...".
        return StringUtils.abbreviate(getDescription(), 10);
    }


    @Override
    public String toString()
    {
        return new ToStringBuilder(this).append("name", getName()).append("description", getDescription()).toString();
    }
}
