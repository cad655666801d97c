/*
 * Base for constraints assessors that hold one fixed constraints object, set at construction, and
 * return it from getConstraints.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;

import java.io.Serializable;

abstract class WrappingCoverArtConstraintsAssessor<C extends CoverArtConstraints> implements CoverArtConstraintsAssessor<C> {
    private final C constraints;

    public WrappingCoverArtConstraintsAssessor(C constraints) {
        this.constraints = constraints;
    }

    @Override
    public C getConstraints() {
        return constraints;
    }

    /**
     * Serializable holder for the constraints, with a protected field so that subclasses of the
     * proxy can read it.
     */
    protected static class WrappingCoverArtConstraintsAssessorSerializationProxy<C extends CoverArtConstraints> implements Serializable {
        protected final C constraints;

        public WrappingCoverArtConstraintsAssessorSerializationProxy(C constraints) {
            this.constraints = constraints;
        }

    }

}
