package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.policy.Response;
import com.google.common.collect.ImmutableList;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Takes the place of the missing art part when no art is missing: always compliant.
 */
public class GroupedPresentArtAssessment extends GroupedCoverArtAssessment<MissingArtCoverArtAssessment> implements Serializable {

    public GroupedPresentArtAssessment() {
        super(ImmutableList.<MissingArtCoverArtAssessment>of(), ImmutableList.<Response>of());
    }

    private Object writeReplace() throws ObjectStreamException {
        return new GroupedPresentArtAssessmentSerialisationProxy();
    }

    /**
     * Written in place of the assessment, which holds nothing the constructor does not make: the
     * parent has no no-argument constructor to read it back with.
     */
    private static final class GroupedPresentArtAssessmentSerialisationProxy implements Serializable {
        private Object readResolve() throws ObjectStreamException {
            return new GroupedPresentArtAssessment();
        }
    }

    @Override
    public ComplianceAssessmentIdentification getId() {
        return GroupedMissingArtAssessment.MISSING;
    }

    @Override
    public String getName() {
        return GroupedMissingArtAssessment.NAME;
    }

    @Override
    public String getDetail() {
        return "Cover art is present";
    }

    @Override
    public String getSummary() {
        return "Art present";
    }
}
