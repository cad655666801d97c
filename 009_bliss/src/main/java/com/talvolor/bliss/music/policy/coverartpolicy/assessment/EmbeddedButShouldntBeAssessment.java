/*
 * Marks embedded cover art that should not be present, and always reports non-compliance. Its only
 * response is a RemoveEmbeddedResponse built with the installer given at construction. It has no
 * art of its own, so callers must check hasArt before calling getArt. Serialisation writes a proxy
 * that holds only the installer, and on read the object is rebuilt through the public constructor.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.music.policy.coverartpolicy.response.RemoveEmbeddedResponse;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.google.common.collect.Lists;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

/**
 * Cover art assessment that says we shouldn't have the cover art, but we do.  Remove it.
 */
public class EmbeddedButShouldntBeAssessment extends DefaultCoverArtAssessment implements EmbeddedCoverArtAssessment, Serializable
{
    private final StorageStrategyInstaller installer;

    public EmbeddedButShouldntBeAssessment(final StorageStrategyInstaller installer)
    {
        this.installer = installer;
    }

    private Object writeReplace() throws ObjectStreamException
    {
        return new EmbeddedButShouldntBeAssessmentSerialisationProxy(installer);
    }

    private static final class EmbeddedButShouldntBeAssessmentSerialisationProxy implements Serializable
    {
        private final StorageStrategyInstaller installer;

        public EmbeddedButShouldntBeAssessmentSerialisationProxy(final StorageStrategyInstaller installer)
        {
            this.installer = installer;
        }

        private Object readResolve() throws ObjectStreamException
        {
            return new EmbeddedButShouldntBeAssessment(installer);
        }
    }


    @Override
    public Collection<? extends Response> getResponses(AlbumCoverArtAssessment albumCoverArtAssessment, HttpClientConfiguration httpConfig)
    {
        // Both arguments are ignored. Each call returns a new mutable list holding one removal
        // response bound to this assessment's installer.
        return Lists.<Response>newArrayList(new RemoveEmbeddedResponse(installer));
    }


    @Override
    public boolean isCompliant()
    {
        return false;
    }


    @Override
    public void accept(final AssessmentVisitor assessmentVisitor)
    {
        // Passing this with its own static type selects the visit overload that matches this
        // class.
        assessmentVisitor.visit(this);
    }


    @Override
    public ImageInfo getArt()
    {
        // Pairs with hasArt returning false; calling getArt without that check throws.
        throw new UnsupportedOperationException(EmbeddedButShouldntBeAssessment.class.getSimpleName()+" cannot supply art");
    }


    @Override
    public boolean hasArt()
    {
        return false;
    }


    @Override
    public String getDescription()
    {
        return "Embedded, but shouldn't be";
    }

    @Override
    public String getSummary()
    {
        // Overrides the abbreviated default, which would otherwise turn the description into
        // "Embedde...".
        return "Embedded";
    }
}
