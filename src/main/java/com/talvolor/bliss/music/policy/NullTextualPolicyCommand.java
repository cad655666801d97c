/*
 * TextualPolicyCommand singleton that inherits NullPolicyCommand's execute and describe and
 * supplies a function built from an empty list.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.google.collections.Functions;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

public class NullTextualPolicyCommand extends NullPolicyCommand implements
        TextualPolicyCommand {
    
    
	public static final NullTextualPolicyCommand INSTANCE = new NullTextualPolicyCommand();

    private NullTextualPolicyCommand() {
        super();
    }
    
    @Override
    public <T> Function<FunctionExecutionContext<T>, ? extends Collection<T>> asFunction() {
        // Hands an empty ImmutableList, typed for the caller's T, to Functions.constant.
        return Functions.constant(ImmutableList.<T>of());
    }

}
