/*
 * Base for assessments that know the art's pixel size. It stores width and height as whole numbers
 * and reports them as "WIDTHxHEIGHT" in both description and summary. Subclasses get a
 * serialisable proxy base holding the same two integers.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtDimension;

import java.awt.geom.Dimension2D;
import java.io.Serializable;

public abstract class HasSizeCoverArtAssessment extends SizeCoverArtAssessment {

    public static final String NAME = "Size";

    private final int width;
    private final int height;

    public HasSizeCoverArtAssessment(Dimension2D currentSize) {
        // The cast truncates toward zero, so a width of 640.9 is stored as 640.
        this.width = (int) currentSize.getWidth();
        this.height = (int) currentSize.getHeight();
    }

    @Override
    public String getDescription() {
        return width + "x" + height;
    }

    @Override
    public String getSummary() {
        return getDescription();
    }

    /**
     * Carries only the two integers; subclasses add readResolve to rebuild their own type from
     * them.
     */
    protected static class HasSizeCoverArtAssessmentSerialisationProxy implements Serializable {
        protected final int width;
        protected final int height;

        protected HasSizeCoverArtAssessmentSerialisationProxy(int width, int height) {
            this.width = width;
            this.height = height;
        }

    }

    public Dimension2D getDimension() {
        // A new dimension object is built from the stored integers on each call.
        return new CoverArtDimension(width, height);
    }
}
