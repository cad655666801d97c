package com.talvolor.bliss.client;

/**
 * Activation after a configuration change: commit re-evaluates compliance as the change needs.
 */
class ActivateAfterSetConfigurationEdit extends ActivateEdit {

	ActivateAfterSetConfigurationEdit(PolicyConfigurationEditContext ctx, AbstractPolicyConfigurationEdit childConfigEdit) {
		super(ctx, childConfigEdit);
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
		performConfigurationChange();
		enforceAll();
		return createSuccessfulPolicyConfigurationProgress();
	}
}
