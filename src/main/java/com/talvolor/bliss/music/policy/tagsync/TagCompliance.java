/*
 * A compliance result over tag assessment parts that can also be searched by tag and asked which
 * tags it covers.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.Tag;

import java.util.Collection;

public interface TagCompliance extends Compliance<TagComplianceAssessmentPart>{

    Collection<TagComplianceAssessmentPart> findAssessmentParts(Tag tag);

    Tag[] getTags();
}
