/*
 * Embedded cover art assessment for art that could not be loaded, carrying a message string.
 * Unlike EmbeddedButShouldntBeAssessment, it answers getArt with the shared NullImageInfo instance
 * instead of throwing, while hasArt still reports false. Serialisation goes through a proxy that
 * rebuilds it from the message.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.policy.coverartpolicy.NullImageInfo;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Embedded CoverArt assessment for when we couldn't load the embedded cover art
 */
public class FailedEmbeddedCoverArtAssessment extends FailedCoverArtAssessment implements EmbeddedCoverArtAssessment, Serializable
{
    private final String msg;

    public FailedEmbeddedCoverArtAssessment(final String msg)
    {
        this.msg = msg;
    }

    private Object writeReplace() throws ObjectStreamException
    {
        return new FailedEmbeddedCoverArtAssessmentSerialisationProxy(msg);
    }

    private static final class FailedEmbeddedCoverArtAssessmentSerialisationProxy implements Serializable
    {
        private final String msg;

        public FailedEmbeddedCoverArtAssessmentSerialisationProxy(final String msg)
        {
            this.msg = msg;
        }

        private Object readResolve() throws ObjectStreamException
        {
            return new FailedEmbeddedCoverArtAssessment(msg);
        }
    }

    @Override
    public ImageInfo getArt()
    {
        // Returns a placeholder, so callers that skip hasArt get an object rather than an
        // exception.
        return NullImageInfo.INSTANCE;
    }


    @Override
    public boolean hasArt()
    {
        return false;
    }
}
