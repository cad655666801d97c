package com.talvolor.lang;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import java.util.function.Supplier;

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

	/**
	 * Gives the supplier's result. An exception of the given class that its body threw without
	 * declaring it (a sneaky throw) comes out again as that checked exception; unchecked ones go on
	 * unchanged and other checked ones are wrapped in a RuntimeException.
	 */
	public static <T, E extends Exception> T catchSneakyThrow(Supplier<T> supplier, Class<E> exceptionClass) throws E {
		try {
			return supplier.get();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			if (exceptionClass.isInstance(e)) {
				throw exceptionClass.cast(e);
			}
			throw new RuntimeException(e);
		}
	}

}
