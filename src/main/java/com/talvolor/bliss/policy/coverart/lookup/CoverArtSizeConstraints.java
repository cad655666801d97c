package com.talvolor.bliss.policy.coverart.lookup;

import java.awt.geom.Dimension2D;

/**
 * Constraints on the width and height of cover art.
 */
public interface CoverArtSizeConstraints extends CoverArtConstraints {

    boolean dimensionsAreOk(int width, int height);

    /** The largest size allowed, leniency included */
    Dimension2D getMaximumAllowable();

    /** The smallest size allowed, leniency included */
    Dimension2D getMinimumAllowable();

    /** The largest size wanted */
    Dimension2D getMaximum();
}
