package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Execution;

/**
 * Decides, after each wrapped response has executed, whether the rest still run.
 */
public interface WrappedExecutionStrategy {
	enum PostExecutionDecision {
		CONTINUE, RETURN
	}

	PostExecutionDecision decidePostExecution(Execution execution);
}
