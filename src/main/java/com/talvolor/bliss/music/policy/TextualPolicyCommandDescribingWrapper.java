/*
 * Decorates a TextualPolicyCommand with policy descriptions: execute and asFunction forward
 * straight to the wrapped command, and describe returns the descriptions given at construction.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.Function;

import java.util.Collection;

public class TextualPolicyCommandDescribingWrapper implements TextualPolicyCommand {
	private final TextualPolicyCommand wrapped;
	/**
	 * Stored as passed, not copied, so describe reflects later changes to the source iterable.
	 */
	private final Iterable<PolicyDescription> description;
	
	public TextualPolicyCommandDescribingWrapper(TextualPolicyCommand wrapped,	Iterable<PolicyDescription> description) {
		this.wrapped = wrapped;
		this.description = description;
	}
	
	@Override
	public ComplianceExecution execute(Album album, Platform platform, ActivityLog activityLog) {
		return wrapped.execute(album, platform, activityLog);
	}

	/**
	 * The caller picks T, and it passes through unchanged.
	 */
	@Override
	public <T> Function<FunctionExecutionContext<T>,	? extends Collection<T>> asFunction() {
		return wrapped.asFunction();
	}

	public Iterable<PolicyDescription> describe() {
		return description;
	}
}
