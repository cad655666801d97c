/*
 * Base for music policies. The name is derived from the runtime class, no compliance assessment
 * types are applied, and the descriptions are the null instance.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;

public abstract class DefaultMusicPolicy<C extends PolicyContext> implements MusicPolicy<C> {

	@Override
	public MusicPolicyName getName() {
		// Uses the runtime class, so each subclass gets its own name. A nested class p.Outer$Inner
		// becomes "p.Outer.Inner".
		return MusicPolicyName.valueOf(CharMatcher.is('$').replaceFrom(getClass().getName(), '.'));
	}

	@Override
	public Iterable<ComplianceAssessmentIdentification> getAppliedComplianceAssessmentTypes() {
		return ImmutableList.of();
	}

	public MusicPolicyDescriptions describePolicies() {
		return MusicPolicyDescriptions.NullMusicPolicyDescriptions.INSTANCE;
	}

}
