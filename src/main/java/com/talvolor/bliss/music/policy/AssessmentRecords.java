/*
 * Factory whose concluded method wraps a given compliance in an ImmutableAssessmentRecord.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.music.conceptual.model.Compliance;

public class AssessmentRecords {

	public static <T extends Compliance> ImmutableAssessmentRecord<T> concluded(T compliance) {
		return new ImmutableAssessmentRecord<T>(compliance);
	}
}
