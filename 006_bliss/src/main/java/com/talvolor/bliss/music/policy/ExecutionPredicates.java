/*
 * Guava predicate that holds when an execution's state equals SUCCESS; the state must be non-null.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Execution;
import com.google.common.base.Predicate;

public class ExecutionPredicates {

    public static final Predicate<Execution> SUCCESS = new Predicate<Execution>() {
        public boolean apply(Execution execution) {
            return execution.getState().equals(Execution.State.SUCCESS);
        }
    };
}
