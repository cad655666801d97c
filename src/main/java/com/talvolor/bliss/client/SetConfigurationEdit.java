/*
 * An edit that sets a new configuration for a policy on top of a child edit. Its activate and
 * deactivate methods return variants that wrap it. Commit applies the change and then re-assesses
 * compliance.
 */
package com.talvolor.bliss.client;

public class SetConfigurationEdit extends AbstractPolicyConfigurationEdit {

	private final MusicPolicyConfiguration config;
	private final AbstractPolicyConfigurationEdit child;

	public SetConfigurationEdit(PolicyConfigurationEditContext ctx,
			MusicPolicyConfiguration config,
			AbstractPolicyConfigurationEdit childEdit) {
		super(ctx);
		this.config = config;
		this.child = childEdit;
	}

	@Override
	public PolicyConfigurationEdit activate() {
		return new ActivateAfterSetConfigurationEdit(getContext(), this);
	}

	@Override
	public PolicyConfigurationEdit deactivate() {
		return new DeactivateAfterSetConfigurationEdit(getContext(), this);
	}

	@Override
	public PolicyConfigurationProgress commit() {
		// Every configuration change is applied before enforceAll re-assesses compliance against
		// it. The result is a success progress on every path.
		performConfigurationChange();
		this.enforceAll();
		return this.createSuccessfulPolicyConfigurationProgress();
	}

	@Override
	public void performConfigurationChange() {
		// The child's change goes first, so this edit's configuration is the last one written for
		// the policy.
		this.child.performConfigurationChange();
		updateConfiguration(this.config);
	}

	public AbstractPolicyConfigurationEdit getChild() {
		return this.child;
	}

}
