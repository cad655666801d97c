package com.talvolor.lang;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

public class Throwables {

	public static Iterable<String> getCauseMessages(final Throwable t) {
		return Iterables.transform(com.google.common.base.Throwables.getCausalChain(t), ThrowableFunctions.MESSAGE);
	}

	/**
	 * The prefix is added only when a message is found; otherwise the result is empty, not the
	 * prefix.
	 */
	public static String rootCauseMessage(Throwable t, String prefixIfPresent) {
		Optional<String> lastDetailMsg = com.talvolor.google.collections.Iterables.tailOptional(getCauseMessages(t));
		return lastDetailMsg.isPresent() ? prefixIfPresent + lastDetailMsg.get() : "";
	}

}
