/*
 * Records an image format that was accepted as a cover-art assessment that is always compliant and
 * describes itself by the format's enum name. Java serialization never writes this object
 * directly: writeReplace swaps in a proxy holding only the format, and the proxy's readResolve
 * rebuilds the assessment through the public constructor.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.util.ImageFormat;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class CorrectImageFormatCoverArtAssessment extends ImageFormatCoverArtAssessment implements Serializable{
    public static final String NAME = "Image format";
    /**
     * Shared identification keyed on this class's simple name, with the fixed summary "Image
     * format".
     */
    public static final ComplianceAssessmentIdentification CORRECT_IMAGE_FORMAT = ComplianceAssessmentIdentification.valueOf(CorrectImageFormatCoverArtAssessment.class.getSimpleName())
        .withSummary("Image format");


    private final ImageFormat currentFormat;

    public CorrectImageFormatCoverArtAssessment(ImageFormat format) {
        currentFormat = format;

    }

    /**
     * Called by Java serialization in place of writing this object, so only the format reaches the
     * stream.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new CorrectImageFormatCoverArtAssessmentSerialisationProxy(currentFormat);
    }

    private static final class CorrectImageFormatCoverArtAssessmentSerialisationProxy implements Serializable {

        private final ImageFormat format;

        public CorrectImageFormatCoverArtAssessmentSerialisationProxy(final ImageFormat format) {

            this.format = format;
        }

        private Object readResolve() throws ObjectStreamException {
            return new CorrectImageFormatCoverArtAssessment(format);
        }
    }

    @Override
    public boolean isCompliant() {
        // Compliant whatever the format is; formats that fail the check are represented by other
        // assessment classes.
        return true;
    }

    @Override
    public String getDescription() {
        // The format must be non-null here, since name() is called on it; for an enum value JPEG
        // this returns "JPEG".
        return currentFormat.name();
    }
}
