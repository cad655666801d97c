/*
 * Broker for when no policy contexts exist: the given function is never called, and every request
 * returns an empty list.
 */
package com.talvolor.bliss.music.policy;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

/**
 * Broker with no contexts: every request gives no results.
 */
public final class NullResponseBroker implements ResponseBroker {
	/**
	 * One shared instance, since the broker holds no state.
	 */
	public static final NullResponseBroker INSTANCE = new NullResponseBroker();

	private NullResponseBroker() {
	}

	@Override
	public <C extends PolicyContext, R> Iterable<? extends R> returnFromContext(Class<C> contextClass,
			Function<C, Iterable<? extends R>> function) {
		return ImmutableList.of();
	}
}
