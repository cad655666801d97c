/*
 * An assessment part that can be searched by tag and that reports every tag it covers.
 */
package com.talvolor.bliss.music.policy.tagsync.model;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.Tag;

import java.util.Collection;

public interface TagComplianceAssessmentPart extends ComplianceAssessmentPart {
    public Collection<TagComplianceAssessmentPart> find(Tag tag);

    public Tag[] getTags();
}
