/*
 * A responder that offers no responses and reports its type as UNKNOWN. It never counts as
 * answered.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.PolicyActivityResponder;
import com.talvolor.bliss.music.policy.PolicyActivityResponseType;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.model.Platform;

import java.util.Collections;
import java.util.List;

public class NullPolicyActivityResponder implements PolicyActivityResponder {

	public List<? extends Response> getResponses() {
		return Collections.<Response> emptyList();
	}

	public PolicyActivityResponseType getType() {
		return PolicyActivityResponseType.UNKNOWN;
	}

	public Execution choose(Platform platform, ActivityStream activityStream, Response... response) {
		// The platform, stream and responses are ignored; nothing is executed, so the result is a
		// success costing zero.
		return SuccessfulResponseExecution.costing(0);
	}

	public boolean isAnswered() {
		// Stays false even after choose, since this class keeps no state to record an answer.
		return false;
	}

}
