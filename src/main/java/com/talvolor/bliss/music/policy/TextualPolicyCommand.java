/*
 * PolicyCommand that can also be expressed as a Guava function from an execution context, holding
 * an initial value and an album, to a collection of results.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;

import java.util.Collection;

public interface TextualPolicyCommand extends PolicyCommand {

    <T> Function<FunctionExecutionContext<T>,? extends Collection<T>> asFunction();

    /**
     * Plain holder passed to asFunction's function; both fields are public and final.
     */
    class FunctionExecutionContext<T> {
        public final T initialValue;//TODO: initial value in context class?
        public final Album context;

        public FunctionExecutionContext(T initialValue, Album context) {
            this.initialValue = initialValue;
            this.context = context;
        }


        @Override
        public String toString() {
            // Prints the initial value without a label, then the album under "Album".
            return MoreObjects.toStringHelper(this)
                .addValue(initialValue)
                .add("Album", context).toString();
        }
    }
    
}
