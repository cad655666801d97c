package com.talvolor.util.function;

public class MoreSuppliers {

	/**
	 * Supplies a value, possibly failing with the given exception type.
	 */
	@FunctionalInterface
	public interface ParameterisedExceptionSupplier<T, E extends Exception> {
		T get() throws E;
	}
}
