package com.talvolor.bliss.client;

/**
 * Activates the policy by name.
 */
public class ActivateEdit extends ActivationEdit {

	public ActivateEdit(PolicyConfigurationEditContext ctx, AbstractPolicyConfigurationEdit child) {
		super(ctx, child);
	}

	@Override
	protected void performActivationEdit() {
		getDistributor().activate(getPolicy().getName());
	}
}
