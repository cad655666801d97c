package com.talvolor.bliss.music.info;

import com.google.common.base.Optional;

/**
 * A visitor that ignores every constraint; subclasses override the ones they handle.
 */
public abstract class UnimplPropertyConstraintsVisitor implements PropertyConstraintVisitor {

    @Override
    public void coverArtResolutionConstraints(Optional<Double> minWidth, Optional<Double> minHeight,
                                              Optional<Double> maxWidth, Optional<Double> maxHeight) {
    }
}
