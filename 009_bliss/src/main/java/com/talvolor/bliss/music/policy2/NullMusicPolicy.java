/*
 * A do-nothing MusicPolicy, kept as one shared instance behind a private constructor. It ignores
 * configuration and platform updates, enforcement yields a NullPolicyCommand, and it reports the
 * null context and no compliance assessment types.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.NullPolicyCommand;
import com.talvolor.bliss.music.policy.NullPolicyContext;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.PolicyContext;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.collect.ImmutableList;

public class NullMusicPolicy implements MusicPolicy {

	public static final MusicPolicy INSTANCE = new NullMusicPolicy();

	private NullMusicPolicy() {
	}

	/**
	 * A fresh NullPolicyCommand is created on every call rather than shared.
	 */
	public PolicyCommand enforce() {
		return new NullPolicyCommand();
	}

	/**
	 * The name is built from the fully qualified class name, so the shared instance always reports
	 * the same name.
	 */
	public MusicPolicyName getName() {
		return MusicPolicyName.valueOf(getClass().getName());
	}

	public void updateConfiguration(MusicPolicyConfiguration configuration) {

	}

	public void validateConfiguration(MusicPolicyConfiguration config) {

	}

	public String getFriendlyName() {
		return "";
	}

	public void informContext(Platform context) {

	}

	public PolicyContext getContext() {
		return NullPolicyContext.INSTANCE;
	}

	public Iterable<ComplianceAssessmentIdentification> getAppliedComplianceAssessmentTypes() {
		return ImmutableList.of();
	}
}
