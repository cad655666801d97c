/*
 * Static entry points that return the concrete constraint classes only through the
 * CoverArtConstraints interfaces, passing each argument on unchanged.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;

import java.awt.geom.Dimension2D;

/**
 * The cover art constraints that policies configure.
 */
public class CommonCoverArtConstraints {

    private CommonCoverArtConstraints() {
    }

    public static CoverArtSizeConstraints approximateSize(Dimension2D minDimension, Dimension2D maxDimension,
                                                          int percentageLeniency, int absoluteLimit) {
        // The arguments go to withLeniencyAndLimit as given and in the same order, with no checks
        // here.
        return ApproximateCoverArtSizeConstraints.withLeniencyAndLimit(minDimension, maxDimension, percentageLeniency, absoluteLimit);
    }

    public static CoverArtConstraints maxDataSize(long maxBytes) {
        return new MaximumDataSizeConstraint(maxBytes);
    }
}
