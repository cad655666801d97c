/*
 * Always-compliant size result that records the art's dimension. Serialisation swaps it for a
 * proxy holding whole-number width and height, and readResolve rebuilds it from them as an awt
 * Dimension.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.io.ObjectStreamException;
import java.io.Serializable;

public class CorrectSizeCoverArtAssessment extends HasSizeCoverArtAssessment implements Serializable {


    public CorrectSizeCoverArtAssessment(Dimension2D currentSize) {
        super(currentSize);
    }

    private Object writeReplace() throws ObjectStreamException {
        // The casts drop any fraction, so a width of 640.7 is restored as 640.
        return new CorrectSizeCoverArtAssessmentSerialisationProxy((int) getDimension().getWidth(), (int) getDimension().getHeight());
    }

    private static final class CorrectSizeCoverArtAssessmentSerialisationProxy extends HasSizeCoverArtAssessmentSerialisationProxy {
        public CorrectSizeCoverArtAssessmentSerialisationProxy(int width, int height) {
            super(width, height);
        }

        private Object readResolve() throws ObjectStreamException {
            return new CorrectSizeCoverArtAssessment(new Dimension(width, height));
        }
    }

    @Override
    public boolean isCompliant() {
        return true;
    }
}
