/*
 * Always-compliant result that records a byte count and describes it in whole kilobytes.
 * Serialisation swaps it for a proxy holding only the count, and readResolve rebuilds the
 * assessment from that count.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class CorrectDataSizeCoverArtAssessment extends DataSizeCoverArtAssessment implements Serializable {
    private final long actualSizeBytes;

    public CorrectDataSizeCoverArtAssessment(long sizeBytes){
        this.actualSizeBytes = sizeBytes;
    }


    /**
     * Only the byte count crosses the stream; nothing from the superclass is written.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new CorrectDataSizeCoverArtAssessmentSerialisationProxy(actualSizeBytes);
    }

    private static final class CorrectDataSizeCoverArtAssessmentSerialisationProxy implements Serializable {
        private final long actualSizeBytes;

        public CorrectDataSizeCoverArtAssessmentSerialisationProxy(long actualSizeBytes) {
            this.actualSizeBytes = actualSizeBytes;
        }

        private Object readResolve() throws ObjectStreamException {
            {
                return new CorrectDataSizeCoverArtAssessment(actualSizeBytes);
            }
        }
    }

    @Override
    public boolean isCompliant() {
        return true;
    }


    @Override
    public String getDescription() {
        // Integer division rounds down, so 1536 bytes reads "1KB" and 1023 bytes reads "0KB".
        return new StringBuilder().append(actualSizeBytes/1024).append("KB").toString();
    }
}
