/*
 * Holds a Guava predicate that keeps only enabled policies when filtering collections of
 * MusicPolicy.
 */
package com.talvolor.bliss.client;

import com.google.common.base.Predicate;

public class MusicPolicyPredicates {
    
    private MusicPolicyPredicates() {}
    
    public static Predicate<MusicPolicy> IS_ENABLED = new Predicate<MusicPolicy>() {
        @Override
        public boolean apply(MusicPolicy policy) {
            return policy.isEnabled();
        }
    };
}
