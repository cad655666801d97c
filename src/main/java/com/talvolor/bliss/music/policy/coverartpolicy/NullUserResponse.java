/*
 * A response that offers nothing: empty title, description and descriptor, no images, and
 * probability 0. It reports that it cannot execute and needs no confirmation.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;

import java.net.URL;

public class NullUserResponse implements Response {
	public static final Response INSTANCE = new NullUserResponse();

	private NullUserResponse() {
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public URL getImageLocation() {
		return null;
	}

	@Override
	public URL getThumbnailLocation() {
		return null;
	}

	@Override
	public String getTitle() {
		return "";
	}

	public double getProbability() {
		return 0;
	}

	@Override
	public Execution execute(ActivityLog activityLog, Platform platform) {
		// If executed anyway, it touches neither the log nor the platform and returns a success
		// with cost 0.
		return SuccessfulResponseExecution.costing(0);
	}

	@Override
	public String getDescriptor() {
		return "";
	}

	@Override
	public boolean canExecute() {
		return false;
	}

	@Override
	public boolean requiresConfirmation() {
		return false;
	}
}
