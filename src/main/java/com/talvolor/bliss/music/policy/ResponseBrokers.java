/*
 * Builds ResponseBroker instances.
 */
package com.talvolor.bliss.music.policy;

import com.google.common.base.Function;

public class ResponseBrokers {

    public static <PC extends PolicyContext> ResponseBroker withOneContext(final PC ctx) {
        return new ResponseBroker() {
            @Override
            public <C extends PolicyContext, R> Iterable<? extends R> returnFromContext(Class<C> contextClass, Function<C, Iterable<? extends R>> function) {
                // Every request gets the single stored context cast to contextClass, so asking for
                // an unrelated class throws ClassCastException before function runs.
                return function.apply(contextClass.cast(ctx));
            }
        };
    }

}
