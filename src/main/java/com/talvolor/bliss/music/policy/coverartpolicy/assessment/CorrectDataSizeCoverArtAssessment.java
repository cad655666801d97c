/*
 * Data-size assessment that is always compliant and describes itself by its byte count in whole
 * kilobytes. Serialization writes a proxy holding only that count, and reading it back calls the
 * constructor again.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class CorrectDataSizeCoverArtAssessment extends DataSizeCoverArtAssessment implements Serializable {

    private final long actualSizeBytes;

    public CorrectDataSizeCoverArtAssessment(final long sizeBytes) {
        this.actualSizeBytes = sizeBytes;
    }

    @SuppressWarnings("unused")
    private Object writeReplace() throws ObjectStreamException {
        // Only the byte count is written; readResolve turns it back into a new assessment.
        return new CorrectDataSizeCoverArtAssessmentSerialisationProxy(
                this.actualSizeBytes);
    }

    private static final class CorrectDataSizeCoverArtAssessmentSerialisationProxy
            implements Serializable {

        private final long actualSizeBytes;

        public CorrectDataSizeCoverArtAssessmentSerialisationProxy(
                final long actualSizeBytes) {
            this.actualSizeBytes = actualSizeBytes;
        }

        @SuppressWarnings("unused")
        private Object readResolve() throws ObjectStreamException {
            return new CorrectDataSizeCoverArtAssessment(this.actualSizeBytes);
        }

    }

    @Override
    public boolean isCompliant() {
        return true;
    }

    @Override
    public String getDescription() {
        // Integer division rounds down: 2047 bytes give "1KB", and anything under 1024 gives
        // "0KB".
        return this.actualSizeBytes / 1024 + "KB";
    }

}
