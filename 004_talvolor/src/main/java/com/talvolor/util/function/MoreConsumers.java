package com.talvolor.util.function;

import java.util.function.BiConsumer;

public class MoreConsumers {

	/**
	 * A BiConsumer whose body may throw a checked exception; the exception leaves accept unchanged
	 * and undeclared.
	 */
	@FunctionalInterface
	public interface ThrowingBiConsumer<T, U> extends BiConsumer<T, U> {

		void acceptThrows(T t, U u) throws Exception;

		@Override
		default void accept(T t, U u) {
			try {
				acceptThrows(t, u);
			} catch (Exception e) {
				throw MoreConsumers.<RuntimeException>sneakyThrow(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <E extends Exception> E sneakyThrow(Exception e) throws E {
		throw (E) e;
	}
}
