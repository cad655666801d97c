/*
 * Groups data-size assessments into one result named "Size (KB)", identified by TOO_LARGE_KB. The
 * caller's responses are passed to the base class as they are. writeReplace hands the members and
 * responses to a nested proxy, whose readResolve rebuilds the group. getDetail joins children's
 * details with a bare comma, choosing between all children and uncompliant children by the group's
 * state.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.Response;
import com.google.common.base.Joiner;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class GroupedDataSizeAssessment extends GroupedCoverArtAssessment<DataSizeCoverArtAssessment> implements Serializable
{
    /**
     * Identification keyed by this class's simple name, with summary "Artwork too large (KB)";
     * getId returns it.
     */
    public static final ComplianceAssessmentIdentification TOO_LARGE_KB = ComplianceAssessmentIdentification.valueOf(GroupedDataSizeAssessment.class.getSimpleName()).withSummary("Artwork too large (KB)");

    public GroupedDataSizeAssessment(Collection<? extends DataSizeCoverArtAssessment> dataSizeAssessments, List<? extends Response> responses)
    {
        super(dataSizeAssessments, responses);
    }

    @SuppressWarnings("unused")
    private Object writeReplace() throws ObjectStreamException
    {
        return new GroupedDataSizeAssessmentSerialisationProxy(getGroupedAssessments(), getOriginalResponses());
    }
    
    private static final class GroupedDataSizeAssessmentSerialisationProxy extends GroupedAssessmentSerialisationProxy<DataSizeCoverArtAssessment>
    {
        public GroupedDataSizeAssessmentSerialisationProxy(Collection<? extends DataSizeCoverArtAssessment> groupedAssessments, 
                                                                List<? extends Response> originalResponses)
        {
            super(groupedAssessments, originalResponses);
        }
        
        @SuppressWarnings("unused")
        private Object readResolve() throws ObjectStreamException
        {
            // The rebuilt group gets the same members and responses through the public
            // constructor.
            return new GroupedDataSizeAssessment(groupedAssessments, responses);
        }
    }

    @Override
    public String getName()
    {
        return "Size (KB)";
    }

    @Override
    public String getDetail()
    {
        // A compliant group joins uniqueDetails(); any other state joins
        // uniqueDetailsForUncompliantChildren(). Nulls are skipped and there is no space after the
        // comma. Example: details "a", null and "b" give "a,b".
        return Joiner.on(",").skipNulls().join(getState() == ComplianceState.COMPLIANT ? uniqueDetails() : uniqueDetailsForUncompliantChildren());
    }

    @Override
    public ComplianceAssessmentIdentification getId() {
        return TOO_LARGE_KB;
    }

}
