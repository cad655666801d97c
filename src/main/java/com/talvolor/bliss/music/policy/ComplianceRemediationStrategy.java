/*
 * Turns assessment Responses into Executions, with a factory method for each of two
 * implementations. The no-op one returns an empty list and leaves the stream unread. The executing
 * one runs each response in stream order, logs its descriptor and title, and collects the results,
 * letting InterruptedException escape as declared.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.lang.Throwables;
import com.google.common.collect.ImmutableList;

import io.vavr.API;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public interface ComplianceRemediationStrategy {

	List<Execution> remediate(Stream<Response> responses, Platform platform, ActivityLog activityLog) throws InterruptedException;

	/**
	 * Creates Response Strategy that actually executes Responses.
	 */
	static ComplianceRemediationStrategy executeResponses() {
		return new ExecuteResponsesRemediationStrategy();
	}

	static ComplianceRemediationStrategy noRemediation() {
		return new NoOpStrategy();
	}

	final class NoOpStrategy implements ComplianceRemediationStrategy {
		@Override
		public List<Execution> remediate(Stream<Response> responses, Platform platform, ActivityLog activityLog) {
			// The stream is never consumed, so Response.execute is not called for any response.
			return ImmutableList.of();
		}
	}

	final class ExecuteResponsesRemediationStrategy implements ComplianceRemediationStrategy {
		private static final Logger LOG = Logger.getLogger(ExecuteResponsesRemediationStrategy.class);

		ExecuteResponsesRemediationStrategy() {

		}

		@Override
		public List<Execution> remediate(Stream<Response> responses, Platform platform, ActivityLog activityLog) throws InterruptedException {
			// API.unchecked lets execute's checked exceptions leave the lambda; catchSneakyThrow
			// is given InterruptedException.class to match the throws clause of remediate.
			List<Execution> execs = Throwables.catchSneakyThrow(() -> responses.map(
							API.unchecked(
									(Response r) -> {
										// log the response being executed
										String responseTitleForActivity = StringUtils.uncapitalize(r.getTitle());
										LOG.info("Executing: [" + r.getDescriptor() + "] " + responseTitleForActivity);

										return r.execute(activityLog, platform);
									})
					)
							.collect(Collectors.toList()), InterruptedException.class);
			return execs;

		}
	}
}
