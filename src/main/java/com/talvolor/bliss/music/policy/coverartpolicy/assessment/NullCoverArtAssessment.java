/*
 * Shared placeholder assessment, reached through INSTANCE, that is never compliant and adds no
 * other behaviour.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

public class NullCoverArtAssessment extends DefaultCoverArtAssessment {

	public static CoverArtAssessment INSTANCE = new NullCoverArtAssessment();

	protected NullCoverArtAssessment() {
	}

	@Override
	public boolean isCompliant() {
		return false;
	}

}
