/*
 * Base for edits that work on a platform: the music model is fetched through the platform's
 * storage subsystem on each access, and subclasses get compliance re-enforcement and a success
 * result to return from commit.
 */
package com.talvolor.bliss.client.impl;

import com.talvolor.bliss.client.ConfigurationEdit;
import com.talvolor.bliss.client.PolicyConfigurationProgress;
import com.talvolor.bliss.music.conceptual.model.MusicModel;
import com.talvolor.bliss.platform.model.Platform;

public abstract class AbstractConfigurationEdit  implements ConfigurationEdit{

    private final Platform platform;

    public AbstractConfigurationEdit(Platform platform) {
        this.platform = platform;
    }

    protected MusicModel getMusicModel() {
        return platform.getStorageSubsystem().getMusicModelFromSubsystem();
    }

    protected void enforceAll(){
        // Compliance is reset directly on the model first, and only the re-evaluation is handed to
        // the platform as a music model operation.
        getMusicModel().resetAllCompliancy();
        platform.runMusicModelOp(new Runnable() {
            @Override
            public void run() {
                getMusicModel().reevaluateAllCompliancy();
            }
        });
    }

    protected PolicyConfigurationProgress createSuccessfulPolicyConfigurationProgress() {
        return new SuccessfulPolicyConfigurationProgress();
    }





}
