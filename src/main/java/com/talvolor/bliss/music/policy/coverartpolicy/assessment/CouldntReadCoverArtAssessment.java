/*
 * An assessment that always fails because the art at a location could not be read, keeping the
 * location and the Throwable that explains why. Its description is built on demand from both, and
 * it routes visitors to the visit overload for its own type. Serialisation uses a proxy that
 * carries the same two values.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.model.CoverArtLocation;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.commons.io.FilenameUtils;

/**
 * Base class for situations where the cover art couldn't be read for some reason
 */
public class CouldntReadCoverArtAssessment extends DefaultCoverArtAssessment implements Serializable
{
    /**
     * NAME differs from getName, which is inherited and returns the class's simple name.
     */
    public static final String NAME = "CouldntRead";
    private final CoverArtLocation locn;
    private final Throwable reason;


    public CouldntReadCoverArtAssessment(final CoverArtLocation locn, final Throwable reason)
    {
        this.locn = locn;
        this.reason = reason;
    }

    private Object writeReplace() throws ObjectStreamException
    {
        return new CouldntReadCoverArtAssessmentSerialisationProxy(locn, reason);
    }

    private static final class CouldntReadCoverArtAssessmentSerialisationProxy implements Serializable
    {
        private final CoverArtLocation locn;
        private final Throwable reason;

        public CouldntReadCoverArtAssessmentSerialisationProxy(final CoverArtLocation locn, final Throwable reason)
        {
            this.locn = locn;
            this.reason = reason;
        }

        private Object readResolve() throws ObjectStreamException
        {
            return new CouldntReadCoverArtAssessment(locn, reason);
        }
    }


    @Override
    public String getDescription()
    {
        // Only the last path segment is shown. A path of "/music/Album/folder.jpg" gives
        // "folder.jpg couldn't be read because " followed by the reason's message.
        final String filename = FilenameUtils.getName(locn.getIdentifier().getPath());
        return filename+" couldn't be read because "+ reason.getMessage();
    }


    @Override
    public void accept(final AssessmentVisitor assessmentVisitor)
    {
        assessmentVisitor.visit(this);
    }


    @Override
    public boolean isCompliant()
    {
        return false;
    }
}
