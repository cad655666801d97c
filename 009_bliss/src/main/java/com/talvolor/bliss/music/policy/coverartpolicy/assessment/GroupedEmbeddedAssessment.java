/*
 * Groups embedded cover-art assessments into one result named "Embedded", passing the members and
 * their original responses to the grouped base class. For serialisation, writeReplace hands both
 * to a nested proxy, and the proxy's readResolve builds a new instance from them. getDetail
 * returns plain "Embedded" when the group is compliant. Otherwise it takes the base class's
 * uncompliant detail, drops everything up to the last "because ", and lowercases the first letter.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.Response;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

class GroupedEmbeddedAssessment extends GroupedCoverArtAssessment<EmbeddedCoverArtAssessment> implements Serializable
{
    public GroupedEmbeddedAssessment(Collection<? extends EmbeddedCoverArtAssessment> compliantEmbedded, List<? extends Response> originalResponse)
    {
        super(compliantEmbedded, originalResponse);
    }
    
    @SuppressWarnings("unused")
    private Object writeReplace() throws ObjectStreamException
    {
        return new GroupedEmbeddedAssessmentSerialisationProxy(getGroupedAssessments(), getOriginalResponses());
    }
    
    /**
     * Only the grouped assessments and the responses cross the stream, and readResolve sends them
     * back through the public constructor.
     */
    private static final class GroupedEmbeddedAssessmentSerialisationProxy extends GroupedAssessmentSerialisationProxy<EmbeddedCoverArtAssessment>
    {
        public GroupedEmbeddedAssessmentSerialisationProxy(Collection<? extends EmbeddedCoverArtAssessment> groupedAssessments, List<? extends Response> originalResponses )
        {
            super(groupedAssessments, originalResponses);
        }
        
        @SuppressWarnings("unused")
        private Object readResolve() throws ObjectStreamException
        {
            return new GroupedEmbeddedAssessment(groupedAssessments, responses);
        }
    }

    @Override
    public String getName()
    {
        return "Embedded";
    }

    @Override
    public String getDetail()
    {
        // Example: an uncompliant detail "Art is not embedded because Tag is unreadable" becomes
        // "Embedded: tag is unreadable".
        return getState() == ComplianceState.COMPLIANT ? "Embedded" : "Embedded: "+StringUtils.uncapitalize(stripUnderlyingCause(getUncompliantDetail()));
    }
    
    private String stripUnderlyingCause(String superResultDescription)
    {
        // The greedy leading ".*" makes the capture start after the last "because ". matches()
        // must cover the whole string and "." does not cross line breaks, so text without "because
        // " on a single line is returned unchanged.
        Pattern pattern = Pattern.compile(".*because (.*)");
        Matcher matcher = pattern.matcher(superResultDescription);
        return (matcher.matches() && matcher.groupCount() == 1) 
                        ? matcher.group(1) 
                        : superResultDescription;
    }
}
