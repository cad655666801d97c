/*
 * Holds one compliance fixed at construction and returns it. toString delegates to that
 * compliance, so a null compliance makes toString throw.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.music.conceptual.model.Compliance;

public class ImmutableAssessmentRecord<T extends Compliance> implements com.talvolor.bliss.music.policy.AssessmentRecord<T> {

	private final T	compliance;

	public ImmutableAssessmentRecord(T compliance) {
		this.compliance = compliance;
	}

	@Override
	public T getCompliance() {
		return compliance;
	}

	@Override
	public String toString() {
		return compliance.toString();
	}

}
