/*
 * Read-only record of the compliance that an assessment produced.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.music.conceptual.model.Compliance;

public interface AssessmentRecord<T extends Compliance> {

	T getCompliance();
}
