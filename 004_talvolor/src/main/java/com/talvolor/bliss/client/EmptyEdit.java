package com.talvolor.bliss.client;

/**
 * Root of every edit chain: changes nothing and doesn't activate the policy.
 */
class EmptyEdit extends AbstractPolicyConfigurationEdit {

	EmptyEdit(PolicyConfigurationEditContext ctx) {
		super(ctx);
	}

	@Override
	public PolicyConfigurationProgress commit() {
		return createSuccessfulPolicyConfigurationProgress();
	}

	@Override
	public void performConfigurationChange() {
		// nothing applies on an empty edit
	}
}
