/*
 * A size assessment for cover art that could not be read: always non-compliant, with a description
 * naming the location. Serialization goes through a proxy that carries only the location and
 * rebuilds through the public constructor.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.model.CoverArtLocation;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class FailedSizeCoverArtAssessment extends SizeCoverArtAssessment implements  Serializable {
    private final CoverArtLocation filePath;

    public FailedSizeCoverArtAssessment(final CoverArtLocation locationForSavedCoverArt) {
        filePath = locationForSavedCoverArt;
    }

    @Override
    public String getDescription() {
        // Uses the location's toString output; a null location appears as "null" in the text.
        return "Failed to read " + filePath + "; will return not compliant";
    }

    @Override
    public boolean isCompliant() {
        // An unreadable file cannot be shown to meet size rules, so this is never compliant.
        return false;
    }

    private Object writeReplace()
        throws ObjectStreamException {
        // Only the location is written; readResolve on the proxy rebuilds the assessment.
        return new FailedSizeCoverArtAssessmentSerialisationProxy(filePath);
    }

    private static final class FailedSizeCoverArtAssessmentSerialisationProxy implements Serializable {


        private final CoverArtLocation filePath;

        public FailedSizeCoverArtAssessmentSerialisationProxy(final CoverArtLocation filePath) {

            this.filePath = filePath;
        }

        private Object readResolve() throws ObjectStreamException {
            return new FailedSizeCoverArtAssessment(filePath);
        }
    }
}
