/*
 * Generic group of size assessments named "Size"; the too-small and too-large groups extend it.
 * Members and original responses go to the grouped base class. getDetail picks all children's
 * details when compliant, and only uncompliant children's details otherwise, then joins them with
 * ", " through joinMakeTailItemsStartLowerCase, skipping nulls. Serialisation replaces the object
 * with a nested proxy.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.Response;
import com.google.common.base.Joiner;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class GroupedSizeAssessment<T extends SizeCoverArtAssessment> extends GroupedCoverArtAssessment<T> implements Serializable
{
    public GroupedSizeAssessment(Collection<? extends T> sizeAssements, List<? extends Response> originalResponses)
    {
        super(sizeAssements, originalResponses);
    }
    
    @SuppressWarnings("unused")
    private Object writeReplace() throws ObjectStreamException
    {
        // Java serialisation does not apply a superclass's private writeReplace to subclasses, so
        // each subclass shown declares its own.
        return new GroupedSizeAssessmentSerialisationProxy(getGroupedAssessments(), getOriginalResponses());
    }
    
    /**
     * Typed on SizeCoverArtAssessment, so a group read back from a stream always has that type
     * argument.
     */
    private static final class GroupedSizeAssessmentSerialisationProxy extends GroupedAssessmentSerialisationProxy<SizeCoverArtAssessment>
    {
        public GroupedSizeAssessmentSerialisationProxy(Collection<? extends SizeCoverArtAssessment> groupedAssessments, 
                                                                List<? extends Response> originalResponses)
        {
            super(groupedAssessments, originalResponses);
        }
        
        @SuppressWarnings("unused")
        private Object readResolve() throws ObjectStreamException
        {
            return new GroupedSizeAssessment<SizeCoverArtAssessment>(groupedAssessments, responses);
        }
    }

    @Override
    public String getName()
    {
        return "Size";
    }

    @Override
    public String getDetail()
    {
        return joinMakeTailItemsStartLowerCase(Joiner.on(", ").skipNulls(),
            getState() == ComplianceState.COMPLIANT 
                ? uniqueDetails() 
                : uniqueDetailsForUncompliantChildren());
    }
}
