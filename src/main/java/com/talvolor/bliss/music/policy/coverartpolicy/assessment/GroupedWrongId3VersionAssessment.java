/*
 * Groups structural assessments of files whose tag headers use the wrong structure version, under
 * the name "Tag type". The members and their responses go straight to the grouped base class. For
 * serialisation, writeReplace hands both to a nested proxy, whose readResolve rebuilds the group
 * through the public constructor. All other behaviour comes from the base class.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.policy.Response;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * One or more files contain tag headers containing the incorrect version of the structure.
 */
public class GroupedWrongId3VersionAssessment extends GroupedCoverArtAssessment<StructuralAssessment> implements Serializable
{
    /**
     * Package-visible, so other classes in this package can share the same name text.
     */
    static final String NAME = "Tag type";
    
    public GroupedWrongId3VersionAssessment(Collection<? extends StructuralAssessment> uncompliantForStructuralReasons, List<? extends Response> responsesFor)
    {
        super(uncompliantForStructuralReasons, responsesFor);
    }

    @SuppressWarnings("unused")
    private Object writeReplace() throws ObjectStreamException
    {
        // Only the grouped assessments and original responses are written; the group holds no
        // other state.
        return new GroupedWrongId3VersionAssessmentSerialisationProxy(getGroupedAssessments(), getOriginalResponses());
    }
    
    private static final class GroupedWrongId3VersionAssessmentSerialisationProxy extends GroupedAssessmentSerialisationProxy<StructuralAssessment>
    {
        public GroupedWrongId3VersionAssessmentSerialisationProxy(Collection<? extends StructuralAssessment> groupedAssessments, List<? extends Response> originalResponses)
        {
            super(groupedAssessments, originalResponses);
        }
        
        @SuppressWarnings("unused")
        private Object readResolve() throws ObjectStreamException
        {
            // Rebuilds through the public constructor with the members and responses read from the
            // stream.
            return new GroupedWrongId3VersionAssessment(groupedAssessments, responses);
        }
    }

    @Override
    public String getName()
    {
        return NAME;
    }
}
