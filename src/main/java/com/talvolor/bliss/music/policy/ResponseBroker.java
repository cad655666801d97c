package com.talvolor.bliss.music.policy;

import com.google.common.base.Function;

/**
 * Gives responses access to the context of the policy that has a context of the given type.
 */
public interface ResponseBroker {
	<C extends PolicyContext, R> Iterable<? extends R> returnFromContext(Class<C> contextClass,
			Function<C, Iterable<? extends R>> function);
}
