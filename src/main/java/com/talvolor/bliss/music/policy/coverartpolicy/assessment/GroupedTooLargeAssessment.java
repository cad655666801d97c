/*
 * Size group for too-large cover-art assessments, identified by TOO_LARGE. It inherits the name
 * "Size" and the detail text from GroupedSizeAssessment, and passes the caller's responses to the
 * base unchanged. It declares its own writeReplace and proxy so it is read back as this class.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.policy.Response;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class GroupedTooLargeAssessment<T extends TooLargeCoverArtAssessment> extends GroupedSizeAssessment<T> implements Serializable
{
    /**
     * Identification keyed by this class's simple name, with summary "Art is too large"; getId
     * returns it.
     */
    public static final ComplianceAssessmentIdentification TOO_LARGE = ComplianceAssessmentIdentification.valueOf(GroupedTooLargeAssessment.class.getSimpleName()).withSummary("Art is too large");

    public GroupedTooLargeAssessment(Collection<? extends T> sizeAssements, List<? extends Response> originalResponses)
    {
        super(sizeAssements, originalResponses);
    }

    @SuppressWarnings("unused")
    private Object writeReplace() throws ObjectStreamException
    {
        // Without this method, the private writeReplace in GroupedSizeAssessment would not be used
        // for this class.
        return new GroupedTooLargeAssessmentSerialisationProxy(getGroupedAssessments(), getOriginalResponses());
    }
    private static final class GroupedTooLargeAssessmentSerialisationProxy extends GroupedAssessmentSerialisationProxy<TooLargeCoverArtAssessment>
    {
        public GroupedTooLargeAssessmentSerialisationProxy(Collection<? extends TooLargeCoverArtAssessment> groupedAssessments, List<? extends Response> originalResponses)
        {
            super(groupedAssessments, originalResponses);
        }
        
        @SuppressWarnings("unused")
        private Object readResolve() throws ObjectStreamException
        {
            // The rebuilt group always has TooLargeCoverArtAssessment as its type argument.
            return new GroupedTooLargeAssessment<TooLargeCoverArtAssessment>(groupedAssessments, responses);
        }
    }

    @Override
    public ComplianceAssessmentIdentification getId() {
        return TOO_LARGE;
    }

}
