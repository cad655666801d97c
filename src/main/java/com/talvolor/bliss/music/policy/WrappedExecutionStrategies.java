/*
 * Ready-made strategies for wrapped executions.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Execution;

public final class WrappedExecutionStrategies {
	private WrappedExecutionStrategies() {
	}

	public static final WrappedExecutionStrategy ALWAYS_CONTINUE = new WrappedExecutionStrategy() {
		@Override
		public PostExecutionDecision decidePostExecution(Execution execution) {
			// Ignores the execution and always continues, so every wrapped response runs.
			return PostExecutionDecision.CONTINUE;
		}
	};
}
