/*
 * Base for configuration edits that keeps the platform, reads the music model from the platform's
 * storage subsystem and offers a step that re-assesses compliance across the whole model.
 */
package com.talvolor.bliss.client;

import com.talvolor.bliss.music.conceptual.model.MusicModel;
import com.talvolor.bliss.platform.model.Platform;

public abstract class AbstractConfigurationEdit implements ConfigurationEdit {

	private final Platform platform;
	
	public AbstractConfigurationEdit(Platform platform) {
		this.platform = platform;
	}
	

	protected MusicModel getMusicModel() {
		return platform.getStorageSubsystem().getMusicModelFromSubsystem();
	}

	protected void enforceAll() {
		// Inside a single operation handed to runMusicModelOp, compliance is first reset and then
		// re-evaluated, and the model is looked up again for each call.
		this.platform.runMusicModelOp(new Runnable() {

			@Override
			public void run() {
				getMusicModel()
						.resetAllCompliancy();
				getMusicModel()
						.reevaluateAllCompliancy();

			}
		});
		
	}
	
	protected PolicyConfigurationProgress createSuccessfulPolicyConfigurationProgress() {
		return new SuccessfulPolicyConfigurationProgress();
	}
}
