/*
 * Response that edits a policy configuration through the platform's client. execute looks up the
 * configuration by the subclass's policyName and lets the subclass produce an updated
 * configuration. It then starts an edit with it, activates it, sets the configuration and commits.
 * The subclass turns the resulting progress into the Execution. There are no image or thumbnail
 * URLs, and the probability is fixed at 0.75.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.client.PolicyConfigurationProgress;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;

import java.net.URL;

public abstract class ConfigurationChangeResponse extends DefaultResponse {

	@Override
	public URL getImageLocation() {
		return null;
	}

	@Override
	public double getProbability() {
		return 0.75d;
	}

	@Override
	public URL getThumbnailLocation() {
		return null;
	}
	
	@Override
	public Execution execute(ActivityLog activityLog, Platform platform) {
		Client client = platform.getClient();
		MusicPolicyConfiguration configuration = client.findPolicyConfigurations(policyName());
		MusicPolicyConfiguration updatedConfig = updateConfiguration(configuration);
		// The updated configuration is passed both to startConfigurationEdit and again to
		// setConfiguration before commit.
		PolicyConfigurationProgress progress = client.startConfigurationEdit(updatedConfig)
						.activate()
						.setConfiguration(updatedConfig)
						.commit();
		return execution(progress);
	}

	protected abstract Execution execution(PolicyConfigurationProgress progress);

	protected abstract MusicPolicyConfiguration updateConfiguration(MusicPolicyConfiguration configuration);

	protected abstract MusicPolicyName policyName();

}
