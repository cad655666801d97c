/*
 * A size assessment for a cover art file that could not be read. It always reports non-compliant
 * and names the location in its description. Serialisation writes a proxy holding only the
 * location, which is passed back through the public constructor on read.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.model.CoverArtLocation;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * We failed to read a file from disk and will assume it fails the assessment.
 */
public class FailedSizeCoverArtAssessment extends SizeCoverArtAssessment implements Serializable
{
    private final CoverArtLocation filePath;


    public FailedSizeCoverArtAssessment(final CoverArtLocation locationForSavedCoverArt)
    {
        this.filePath = locationForSavedCoverArt;
    }

    @Override
    public String getDescription()
    {
        // The location is joined through its toString, so the text shows whatever form
        // CoverArtLocation prints.
        return "Failed to read "+filePath+"; will return not compliant";
    }

    @Override
    public boolean isCompliant()
    {
        return false;
    }


    private Object writeReplace() throws ObjectStreamException
    {
        return new FailedSizeCoverArtAssessmentSerialisationProxy(filePath);
    }

    private static final class FailedSizeCoverArtAssessmentSerialisationProxy implements Serializable
    {
        private final CoverArtLocation filePath;

        public FailedSizeCoverArtAssessmentSerialisationProxy(final CoverArtLocation filePath)
        {
            this.filePath = filePath;
        }

        private Object readResolve() throws ObjectStreamException
        {
            return new FailedSizeCoverArtAssessment(filePath);
        }
    }
}
