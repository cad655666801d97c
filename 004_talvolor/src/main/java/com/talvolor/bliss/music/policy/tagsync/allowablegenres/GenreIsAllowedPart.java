package com.talvolor.bliss.music.policy.tagsync.allowablegenres;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.CommonTags;

import java.io.Serializable;

/**
 * Reports that every genre of the album is allowed.
 */
public class GenreIsAllowedPart extends DefaultIndividualTagComplianceAssessmentPart implements Serializable {

    public GenreIsAllowedPart() {
        super(CommonTags.GENRE, "Genre", ComplianceState.COMPLIANT, "Genres are allowable");
    }
}
