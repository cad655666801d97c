/*
 * Client-side view of one music policy: whether it is enabled, its internal and display names, its
 * configuration, and a way to begin editing it.
 */
package com.talvolor.bliss.client;

import com.talvolor.bliss.music.policy.MusicPolicyName;

public interface MusicPolicy {

    public boolean isEnabled();
    
    public MusicPolicyConfiguration getConfiguration();
    
    public PolicyConfigurationEdit startEdit();
    
    public MusicPolicyName getName();
    
    public String getFriendlyName();
    
}
