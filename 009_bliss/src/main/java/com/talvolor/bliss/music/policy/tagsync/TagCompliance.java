/*
 * A compliance that can also be queried by tag: findAssessmentParts gives the parts for one tag,
 * and getTags lists the tags it covers.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.Tag;

import java.util.Collection;

public interface TagCompliance extends Compliance {

	Collection<ComplianceAssessmentPart> findAssessmentParts(Tag tag);

	Tag[] getTags();

}
