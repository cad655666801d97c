/*
 * A size assessment for art whose size could not be worked out. Its compliance is set by the
 * caller and stays fixed for the life of the object. Serialisation keeps that one flag through a
 * proxy.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Denotes that we tried to determine the cover art size, but were unable to do so.
 */
public class CouldntDetermineSizeCoverArtAssessment extends SizeCoverArtAssessment implements Serializable
{
    private final boolean isCompliant;

    /**
     * Defaults to non-compliant, so an unknown size fails unless a caller passes true.
     */
    public CouldntDetermineSizeCoverArtAssessment()
    {
        this(false);
    }

    public CouldntDetermineSizeCoverArtAssessment(final boolean isCompliant)
    {
        this.isCompliant = isCompliant;
    }

    private Object writeReplace() throws ObjectStreamException
    {
        return new CouldntDetermineSizeCoverArtAssessmentSerialisationProxy(isCompliant);
    }

    private static final class CouldntDetermineSizeCoverArtAssessmentSerialisationProxy implements Serializable
    {
        private final boolean isCompliant;

        private CouldntDetermineSizeCoverArtAssessmentSerialisationProxy(final boolean isCompliant)
        {
            this.isCompliant = isCompliant;
        }

        private Object readResolve() throws ObjectStreamException
        {
            // Rebuilds through the flag constructor, so a true value survives the round trip.
            return new CouldntDetermineSizeCoverArtAssessment(isCompliant);
        }
    }


    @Override
    public boolean isCompliant()
    {
        return isCompliant;
    }


    @Override
    public String getDescription()
    {
        return "Couldn't determine the size of the cover art";
    }
}
