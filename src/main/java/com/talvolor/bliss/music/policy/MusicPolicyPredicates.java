/*
 * Guava predicates for filtering music policies, one by the class of a policy's context and one by
 * whether a distributor reports the policy's name as active.
 */
package com.talvolor.bliss.music.policy;

import com.google.common.base.Predicate;

public class MusicPolicyPredicates {

    public static Predicate<MusicPolicy<?>> hasContext(final Class<? extends PolicyContext> clazz) {
        return new Predicate<MusicPolicy<?>>() {
            @Override
            public boolean apply(MusicPolicy<?> policy) {
                // Asks for the context with a null Platform; matches when the context's class is
                // clazz or a subtype of it.
                return clazz.isAssignableFrom(policy.getContext(null).getClass());
            }
        };
    }
    public static Predicate<MusicPolicy<?>> isActive(final MusicPolicyDistributor distributor) {
        return new Predicate<MusicPolicy<?>>() {
            @Override
            public boolean apply(MusicPolicy<?> policy) {
                return distributor.isActive(policy.getName());
            }
        };
    }
}
