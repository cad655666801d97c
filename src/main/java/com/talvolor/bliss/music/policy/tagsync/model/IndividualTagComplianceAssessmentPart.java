package com.talvolor.bliss.music.policy.tagsync.model;

import com.talvolor.bliss.platform.storage.Tag;

/**
 * An assessment of a single tag.
 */
public interface IndividualTagComplianceAssessmentPart extends TagComplianceAssessmentPart {

	Tag getTag();
}
