/*
 * Runs policy commands and responses for callers, catching every Throwable, Errors included, so a
 * failure never propagates. Each failure is logged at info level with a reflective dump of the
 * command or response. A failed command yields nothing, while a failed response becomes a failed
 * execution.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceUpdate;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.PolicyCommandExecutor;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.model.Platform;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Command executor which logs, rather than propagates, failures raised while
 * executing commands and responses.
 * 
 */
public class RecordingPolicyCommandExecutor implements PolicyCommandExecutor {
	private static final Logger LOG = Logger.getLogger(RecordingPolicyCommandExecutor.class);

	/**
	 * Instances are obtained only through create; the class keeps no state.
	 */
	private RecordingPolicyCommandExecutor() {
	}

	public static RecordingPolicyCommandExecutor create() {
		return new RecordingPolicyCommandExecutor();
	}

	@Override
	public void executeCommand(ComplianceUpdate<Album> compliancy, PolicyCommand command) {
		try {
			compliancy.execute(command);
		}
		catch (Throwable t) {
			LOG.info("Caught an exception while executing command: " + ToStringBuilder.reflectionToString(command), t);
		}
	}

	public Execution executeResponse(Response response, Activity activity, Platform platform) {
		try {
			return response.execute(activity, platform);
		}
		catch (Throwable t) {
			String msg = "Caught an exception while executing response: " + ToStringBuilder.reflectionToString(response);
			LOG.info(msg, t);
			// The same text that was logged goes to FailedResponseExecution.message, so the caller
			// always gets an Execution back, whether the response succeeded or failed.
			return FailedResponseExecution.message(msg);
		}
	}
}
