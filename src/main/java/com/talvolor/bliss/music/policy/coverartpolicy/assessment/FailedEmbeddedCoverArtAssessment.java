/*
 * Represents a failed attempt to assess embedded cover art, keeping a message and reporting no
 * art. getArt returns a shared null-object image, so callers that skip hasArt still get a value
 * instead of an exception. It serializes through a proxy that carries only the message.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.music.policy.coverartpolicy.NullImageInfo;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class FailedEmbeddedCoverArtAssessment extends FailedCoverArtAssessment implements EmbeddedCoverArtAssessment, Serializable {

    /**
     * Set once by the constructor and carried across serialization by the proxy.
     */
    private final String msg;

    public FailedEmbeddedCoverArtAssessment(final String msg) {
        this.msg = msg;
    }

    private Object writeReplace() throws ObjectStreamException {
        return new FailedEmbeddedCoverArtAssessmentSerialisationProxy(msg);
    }

    @Override
    public ImageInfo getArt() {
        // Returns the shared null-object image rather than null or an exception.
        return NullImageInfo.INSTANCE;
    }
    @Override
    public boolean hasArt() {
        // Consistent with the null-object art returned by getArt.
        return false;
    }

    private static final class FailedEmbeddedCoverArtAssessmentSerialisationProxy implements Serializable {

        private final String msg;

        public FailedEmbeddedCoverArtAssessmentSerialisationProxy(final String msg) {
            this.msg = msg;
        }

        private Object readResolve() throws ObjectStreamException {
            return new FailedEmbeddedCoverArtAssessment(msg);
        }
    }
}
