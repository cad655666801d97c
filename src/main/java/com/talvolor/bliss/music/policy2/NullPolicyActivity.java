/*
 * A package-private placeholder activity whose data accessors all return null. Only the responder
 * is real: a new NullPolicyActivityResponder on each call, so callers can fetch and use a
 * responder without a null check.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.policy.PolicyActivityResponder;

import java.util.Calendar;

final class NullPolicyActivity implements PolicyActivity {

	public Album getContext() {
		return null;
	}

	public CoverArtLocation getCoverArtLocation() {
		return null;
	}

	public Calendar getCompletionDate() {
		return null;
	}

	public PolicyActivityStatus getStatus() {
		return null;
	}


	public String getSummary() {
		return null;
	}

	public String getDetail() {
		return null;
	}

	public String getId() {
		return null;
	}

	@Override
	public PolicyActivityResponder getResponder() {
		return new NullPolicyActivityResponder();
	}
}
