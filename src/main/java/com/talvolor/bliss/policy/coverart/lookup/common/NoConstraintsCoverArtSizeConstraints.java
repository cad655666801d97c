/*
 * Size constraints that accept any width and height. The allowable range runs from 0 by 0 up to
 * Integer.MAX_VALUE in each dimension, and getMaximum reports that same upper bound.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;

import java.awt.geom.Dimension2D;

/**
 * {@link CoverArtSizeConstraints} do not impose any constraints.
 */
public class NoConstraintsCoverArtSizeConstraints extends NoConstraintsCoverArtConstraints
        implements CoverArtSizeConstraints {
    /**
     * This field hides the inherited INSTANCE, so the two classes' INSTANCE fields are different
     * objects.
     */
    public static final CoverArtSizeConstraints INSTANCE = new NoConstraintsCoverArtSizeConstraints();

    protected NoConstraintsCoverArtSizeConstraints() {}

    public boolean dimensionsAreOk(int width, int height) {
        return true;
    }

    public Dimension2D getMaximumAllowable() {
        // A new dimension object is built on every call.
        return new CoverArtDimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public Dimension2D getMinimumAllowable() {
        return new CoverArtDimension(0, 0);
    }

    @Override
    public Dimension2D getMaximum() {
        return getMaximumAllowable();
    }
}
