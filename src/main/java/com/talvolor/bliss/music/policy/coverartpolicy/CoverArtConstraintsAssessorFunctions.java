/*
 * Guava function factories that run every constraints assessor against one piece of artwork and
 * collect the assessments. assessLocations first loads a front-cover artwork from a location and
 * then delegates to assess. assessArtwork starts from artwork it is given. The other two functions
 * read each assessor's constraints, one untyped for wildcard assessors and one keeping the
 * constraint type.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAssessment;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.ImmutableFrontCoverArtwork;
import com.talvolor.lang.RuntimeIOException;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.io.IOException;

public class CoverArtConstraintsAssessorFunctions {

    public static final Function<CoverArtConstraintsAssessor<? extends CoverArtConstraints>, CoverArtConstraints> CONSTRAINTS_UNTYPED = new Function<CoverArtConstraintsAssessor<? extends CoverArtConstraints>, CoverArtConstraints>() {
        @Override
        public CoverArtConstraints apply(CoverArtConstraintsAssessor<? extends CoverArtConstraints> assessor) {
            return assessor.getConstraints();
        }
    };

    public static final Function<CoverArtLocation, Iterable<CoverArtAssessment>> assessLocations(final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints, final StorageStrategyInstaller installer, final StorageStrategyContext storageStrategyContext) {
        return new Function<CoverArtLocation, Iterable<CoverArtAssessment>>() {
            @Override
            public Iterable<CoverArtAssessment> apply(CoverArtLocation loc) {
                try {
                    // The artwork is loaded when apply is called, but Iterables.transform is lazy,
                    // so each assessor runs only when the result is iterated, and again on every
                    // further iteration.
                    return Iterables.transform(constraints, assess(ImmutableFrontCoverArtwork.fromCoverArtLocation(loc), installer, storageStrategyContext));
                } catch (IOException e) {
                    // Checked IO failures from loading the artwork are rethrown unchecked so they
                    // fit Guava's Function.
                    throw new RuntimeIOException(e);
                }
            }
        };
    }

    public static final Function<Artwork, Iterable<CoverArtAssessment>> assessArtwork(final Iterable<CoverArtConstraintsAssessor<? extends CoverArtConstraints>> constraints, final StorageStrategyInstaller installer, final StorageStrategyContext storageStrategyContext) {
        return new Function<Artwork, Iterable<CoverArtAssessment>>() {
            @Override
            public Iterable<CoverArtAssessment> apply(Artwork loc) {
                return Iterables.transform(constraints, assess(loc, installer, storageStrategyContext));
            }
        };
    }

    /**
     * Because the callers wrap this in a lazy transform, an IOException from an assessor surfaces
     * as RuntimeIOException while the assessments are iterated, not when the function is created.
     */
    public static final Function<CoverArtConstraintsAssessor<? extends CoverArtConstraints>, CoverArtAssessment> assess(final Artwork artwork, final StorageStrategyInstaller installer, final StorageStrategyContext storageStrategyContext) {
        return new Function<CoverArtConstraintsAssessor<? extends CoverArtConstraints>, CoverArtAssessment>() {
            @Override
            public CoverArtAssessment apply(CoverArtConstraintsAssessor<? extends CoverArtConstraints> assessor) {
                try {
                    return assessor.assess(artwork, installer, storageStrategyContext);
                } catch (IOException e) {
                    throw new RuntimeIOException(e);
                }
            }
        };
    }

    /**
     * Typed counterpart of CONSTRAINTS_UNTYPED, keeping the assessor's constraint type C in the
     * result.
     */
    public static final <C extends CoverArtConstraints> Function<CoverArtConstraintsAssessor<C>, C> constraints() {
        return new Function<CoverArtConstraintsAssessor<C>, C>() {
            @Override
            public C apply(CoverArtConstraintsAssessor<C> assessor) {
                return assessor.getConstraints();
            }
        };
    }

}
