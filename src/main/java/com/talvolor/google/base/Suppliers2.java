/*
 * Builds Guava Supplier wrappers: soft-reference memoization, a one-time initial value before
 * delegating, a Function bound to a fixed input, and a supplier whose checked exceptions are
 * rethrown wrapped in RuntimeException. Each wrapper keeps its delegate and any cached value in
 * its own fields.
 */
package com.talvolor.google.base;

import com.google.common.base.Function;
import com.google.common.base.Supplier;

import java.io.Serializable;
import java.lang.ref.SoftReference;

public class Suppliers2 {
	
	
	/**
	 * A "soft" equivalent of Suppliers.memoize.  The result of the delegate is memoized through a
	 * {@link SoftReference}; if it is garbage collected, the delegate is called again.
	 * @param delegate the supplier of the value
	 * @return the memoizing supplier
	 */
	public static <T> Supplier<T> memoizeSoftly(Supplier<T> delegate) {
		return new SoftMemoizer<T> (delegate);
	}
	
	public static <T> Supplier<T> memoizeSoftly(Supplier<T> delegate, T initialValue) {
		// The initial value is served until the collector clears it; after that, each recomputed
		// value is cached in turn.
		return new SoftMemoizer<T> (delegate, initialValue, true);
	}
	
	public static <T> Supplier<T> memoizeSoftlyOnlyInitial(final Supplier<T> delegate, final T initialValue) {
		// With rememberSubsequent false, only the initial value is ever cached; once it is
		// cleared, every get calls the delegate.
		return new SoftMemoizer<T> (delegate, initialValue, false);
	}
	
	private static final class SoftMemoizer<T> implements Supplier<T>, Serializable {
		private Supplier<T> delegate;
		/**
		 * Because memento is transient, it is null after deserialization, so the first get goes to
		 * the delegate.
		 */
		private transient SoftReference<T> memento = null;
		private final boolean rememberSubsequent;
		
		public SoftMemoizer(Supplier<T> delegate) {
			this.delegate = delegate;
			this.rememberSubsequent = true;
		}
		
		public SoftMemoizer(Supplier<T> delegate, T initialValue, boolean rememberSubsequent) {
			this.delegate = delegate;
			// A null initial value gives a reference that reads as empty, so the first get still
			// calls the delegate.
			this.memento = new SoftReference<T>(initialValue);
			this.rememberSubsequent = rememberSubsequent;
		}

		@Override
		public T get() {
			// A cleared reference and a null value look the same here, so a delegate that returns
			// null is called on every get.
			if (memento != null && null != memento.get()) {
				return memento.get();
			}
			T value = delegate.get();
			if (this.rememberSubsequent) {
				memento = new SoftReference<T>(value);
			}
			return value;
		}

		@Override
		public String toString() {
			return "SoftMemoizer(" + memento + ") backed by " + delegate;
		}
		
	}
	

	public static <T> Supplier<T> initialValue(final T initialValue, final Supplier<T> tProvider) {
		return new Supplier<T>() {
			// Each returned supplier has its own flag: the first get yields initialValue, and
			// every later get asks tProvider.
			boolean hasReturnedInitial = false;
			@Override
			public T get() {
				if (hasReturnedInitial) {
					return tProvider.get();
				}
				hasReturnedInitial = true;
				return initialValue;
			}};
	}
	
	public static <F, T> Supplier<T> forFunction(Function<F, T> delegate, F input) {
		return new FunctionSupplier<F,T>(delegate, input);
	}
	
	private static class FunctionSupplier<F, T> implements Supplier<T>, Serializable {
		private final Function<F, T> function;
		private final F input;
		
		public FunctionSupplier(Function<F, T> delegate, F input) {
			this.function = delegate;
			this.input = input;
		}

		@Override
		public T get() {
			// The same input is passed on every call, and no result is cached.
			return function.apply(input);
		}
	}

	public static interface CheckedSupplier<T> {
		T get() throws Exception;
	}

	private static final class PropogateCheckedSupplier<T> implements Supplier<T>, Serializable {
		private final CheckedSupplier<T> toCheck;

		private PropogateCheckedSupplier(CheckedSupplier<T> toCheck) {
			this.toCheck = toCheck;
		}

		@Override
		public T get() {
			try {
				return toCheck.get();
			} catch (Exception e) {
				// Every exception, checked or unchecked, is wrapped, so callers always see a
				// RuntimeException that carries the original as its cause.
				throw new RuntimeException(e);
			}
		}
		
		
	}

	public static <T> Supplier<T> propogateChecked(CheckedSupplier<T> toCheck) {
		return new PropogateCheckedSupplier<T>(toCheck);
	}
}
