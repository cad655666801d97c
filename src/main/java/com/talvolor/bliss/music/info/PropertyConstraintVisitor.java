/*
 * Receives the cover art resolution limits of a constraint, any of the four of which may be
 * absent.
 */
package com.talvolor.bliss.music.info;

import com.google.common.base.Optional;

public interface PropertyConstraintVisitor {

    void coverArtResolutionConstraints(Optional<Double> minWidth, Optional<Double> minHeight,
                                       Optional<Double> maxWidth, Optional<Double> maxHeight);
}
