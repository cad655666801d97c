package com.talvolor.bliss.client;

/**
 * Applies the activation or deactivation of the policy to the music policy distributor, after the
 * edits it wraps.
 */
abstract class ActivationEdit extends AbstractPolicyConfigurationEdit {

	private final AbstractPolicyConfigurationEdit child;

	ActivationEdit(PolicyConfigurationEditContext ctx, AbstractPolicyConfigurationEdit child) {
		super(ctx);
		this.child = child;
	}

	@Override
	public PolicyConfigurationProgress commit() {
		performConfigurationChange();
		return createSuccessfulPolicyConfigurationProgress();
	}

	@Override
	public final void performConfigurationChange() {
		child.performConfigurationChange();
		performActivationEdit();
	}

	protected abstract void performActivationEdit();
}
