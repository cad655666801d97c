/*
 * Placeholder policy with no real configuration: it is always disabled, hands out a shared null
 * edit, and builds its name and friendly name from empty strings.
 */
package com.talvolor.bliss.client.impl;

import com.talvolor.bliss.client.MusicPolicy;
import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.client.PolicyConfigurationEdit;
import com.talvolor.bliss.client.platform.NullPolicyConfigurationEdit;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy2.NullMusicPolicyConfiguration;

public class NullPolicyConfigurationPolicy implements MusicPolicy {

    /**
     * This is the single shared instance, and the private constructor prevents any others.
     */
    public static final NullPolicyConfigurationPolicy INSTANCE = new NullPolicyConfigurationPolicy();

    private NullPolicyConfigurationPolicy(){
        //nothing to do
    }

    @Override
    public MusicPolicyConfiguration getConfiguration() {
        // A new configuration object is created on each call.
        return new NullMusicPolicyConfiguration();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public PolicyConfigurationEdit startEdit() {
        // Every caller gets the same edit instance.
        return NullPolicyConfigurationEdit.INSTANCE;
    }

    @Override
    public MusicPolicyName getName() {
        return MusicPolicyName.valueOf("");
    }

    @Override
    public String getFriendlyName() {
        return "";
    }
    
}
