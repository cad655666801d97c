/*
 * Composite of embedded-art assessments that is compliant only when all of its children are. It
 * serialises as a proxy holding a copy of the children array, and readResolve rebuilds it from a
 * list of those children.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.google.common.collect.Lists;

import java.io.ObjectStreamException;
import java.util.Collection;

/** Composite of the assessments made for embedded art.
 */
public class CompositeEmbeddedCoverArtAssessment extends CompositeWrapperCoverArtAssessment {


    public CompositeEmbeddedCoverArtAssessment(Collection<CoverArtAssessment> childAssessments) {
        super(childAssessments);
    }


    private Object writeReplace() throws ObjectStreamException {
        // The children are copied into a new array, so the proxy does not share the live array.
        return new CompositeEmbeddedCoverArtAssessmentSerialisationProxy(getChildren().toArray(new CoverArtAssessment[getChildren().size()]));
    }

    private static final class CompositeEmbeddedCoverArtAssessmentSerialisationProxy extends AbstractAggregatedCoverArtAssessmentSerialisationProxy {
        public CompositeEmbeddedCoverArtAssessmentSerialisationProxy(CoverArtAssessment[] children) {
            super(children);
        }

        private Object readResolve() throws ObjectStreamException {
            // The constructor takes a collection, so the array is wrapped in a new list first.
            return new CompositeEmbeddedCoverArtAssessment(Lists.newArrayList(children));
        }
    }
}
