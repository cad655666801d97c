/*
 * Holds a Guava function that maps a MusicPolicy to its MusicPolicyName, for transforming or
 * indexing collections of policies.
 */
package com.talvolor.bliss.client;

import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.google.common.base.Function;

public class MusicPolicyFunctions {

    private MusicPolicyFunctions() {}
    
    public static Function<MusicPolicy,MusicPolicyName> NAME = new Function<MusicPolicy,MusicPolicyName>() {
        @Override
        public MusicPolicyName apply(MusicPolicy policy) {
            return policy.getName();
        }
    };
    
    
}
