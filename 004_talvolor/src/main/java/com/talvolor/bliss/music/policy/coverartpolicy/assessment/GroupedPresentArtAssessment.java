package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.policy.Response;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;

/**
 * Takes the place of the missing art part when no art is missing: always compliant.
 */
public class GroupedPresentArtAssessment extends GroupedCoverArtAssessment<MissingArtCoverArtAssessment> implements Serializable {

    public GroupedPresentArtAssessment() {
        super(ImmutableList.<MissingArtCoverArtAssessment>of(), ImmutableList.<Response>of());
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
