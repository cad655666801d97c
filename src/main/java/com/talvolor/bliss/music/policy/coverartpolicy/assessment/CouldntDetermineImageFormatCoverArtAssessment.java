/*
 * Marks cover art whose image format could not be worked out, with a fixed description and a
 * compliance flag chosen at construction. Like its sibling assessments, it serializes through a
 * proxy that carries only that flag and rebuilds the object with the same constructor.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class CouldntDetermineImageFormatCoverArtAssessment extends ImageFormatCoverArtAssessment implements Serializable {

    private final boolean isCompliant;

    public CouldntDetermineImageFormatCoverArtAssessment() {
        // The no-argument form treats an undetermined format as non-compliant.
        this(false);
    }

    public CouldntDetermineImageFormatCoverArtAssessment(boolean isCompliant) {

        this.isCompliant = isCompliant;
    }

    /**
     * Swaps in the proxy during serialization so only the boolean flag is written.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new CouldntDetermineImageFormatCoverArtAssessmentSerialisationProxy(isCompliant);
    }

    private static final class CouldntDetermineImageFormatCoverArtAssessmentSerialisationProxy implements Serializable {

        private final boolean isCompliant;

        private CouldntDetermineImageFormatCoverArtAssessmentSerialisationProxy(boolean isCompliant) {
            this.isCompliant = isCompliant;
        }

        private Object readResolve() throws ObjectStreamException {
            return new CouldntDetermineImageFormatCoverArtAssessment(isCompliant);
        }
    }

    @Override
    public boolean isCompliant() {
        return isCompliant;
    }

    @Override
    public String getDescription() {
        // Same text whichever compliance flag was chosen.
        return "Couldn't determine the image format of the cover art";
    }
}
