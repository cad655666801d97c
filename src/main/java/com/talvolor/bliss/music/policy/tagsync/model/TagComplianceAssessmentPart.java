/*
 * An assessment part over tags and storage nodes that reports its tags and finds the parts related
 * to a single tag.
 */
package com.talvolor.bliss.music.policy.tagsync.model;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.StorageNodeAssessmentPart;
import com.talvolor.bliss.platform.storage.Tag;

import java.util.Collection;

public interface TagComplianceAssessmentPart extends ComplianceAssessmentPart, StorageNodeAssessmentPart {
	Collection<TagComplianceAssessmentPart> find( Tag tag );

	Tag[] getTags( );
}
