/*
 * An assessment part tied to storage nodes, exposing its leaf parts and, where present, the
 * storage nodes it affects.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.base.Optional;

import java.util.Collection;

public interface StorageNodeAssessmentPart extends ComplianceAssessmentPart {
	Collection<? extends StorageNodeAssessmentPart> getLeafStorageNodeAssessmentParts();

	Optional<? extends Iterable<? extends StorageNode>> getAffectedStorageNodes();
}
