/*
 * Base for policy edits that share one context holding the platform, distributor, policy and
 * configuration provider. Each builder method wraps the current edit in a new one, so calls chain,
 * for example edit.setConfiguration(c).activate().
 */
package com.talvolor.bliss.client;

import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;
import com.talvolor.bliss.music.policy.MusicPolicyDistributor;
import com.talvolor.bliss.platform.lookup.QueryModifier;

public abstract class AbstractPolicyConfigurationEdit extends
		AbstractConfigurationEdit implements PolicyConfigurationEdit {

	private final PolicyConfigurationEditContext ctx;

	public AbstractPolicyConfigurationEdit(PolicyConfigurationEditContext ctx) {
		super(ctx.platform);
		this.ctx = ctx;
	}

	@Override
	public PolicyConfigurationEdit activate() {
		// The new edit receives this one as its child. SetConfigurationEdit, for example, applies
		// its child's change before its own.
		return new ActivateEdit(ctx, this);
	}

	@Override
	public PolicyConfigurationEdit deactivate() {
		return new DeactivateEdit(ctx, this);
	}

	@Override
	public PolicyConfigurationEdit setConfiguration(
			MusicPolicyConfiguration config) {
		return new SetConfigurationEdit(ctx, config, this);
	}

	protected PolicyConfigurationEditContext getContext() {
		return ctx;
	}

	protected MusicPolicyDistributor getDistributor() {
		return ctx.distributor;
	}

	protected MusicPolicy getPolicy() {
		return ctx.policy;
	}

	protected MusicPolicyConfigurationProvider getConfigurationProvider() {
		return ctx.configProvider;
	}

	protected void updateConfiguration(MusicPolicyConfiguration config) {
		// Sends the configuration to the platform's client, paired with the policy taken from the
		// shared context.
		this.ctx.platform.getClient().updateConfiguration(this.getPolicy(),
				config);
	}

	protected void reconfigureLookupService(QueryModifier newModifier) {
	}

}
