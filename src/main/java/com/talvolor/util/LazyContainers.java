/*
 * Creates LazyContainer instances backed by MutableLazyContainer and flattens sequences of
 * containers that each hold an iterable. The function variant delays a Guava Function call until
 * its container is first read.
 */
package com.talvolor.util;

import com.talvolor.google.base.Suppliers2;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.StreamSupport;

public class LazyContainers {
	
	public static <T> LazyContainer<T> newLazyContainer(T obj) {
		return new MutableLazyContainer<T>(obj);
	}
	
	public static <T> LazyContainer<T> newLazyContainer(Supplier<T> supplier) {
		return new MutableLazyContainer<T>(supplier);
	}
	
	public static <T> Iterable<T> collect(Iterable<LazyContainer<Iterable<T>>> nested, Collector<T, ?, ? extends Iterable<T>> collector) {
		// Every container is forced with get, in order, while the collector runs, so the result is
		// built eagerly and all the containers end up loaded.
		return StreamSupport.stream(nested.spliterator(), false)
				.flatMap(ctr-> StreamSupport.stream(ctr.get().spliterator(), false))
				.collect(collector);
	}
	
	public static <T> Iterable<T> iterable(Iterable<LazyContainer<Iterable<T>>> nested) {
		// The inner concat walks each container as an iterable of its single value, yielding the
		// stored iterables, and the outer concat joins those, so a container loads only when
		// iteration reaches it.
		return Iterables.concat(Iterables.concat(nested));
	}

	public static <F, T> Function<F, LazyContainer<T>> newLazyContainerFunction(Function<F, T> delegate) {
		return new LazyContainerFunction<F,T> (delegate);
	}
	
	private static class LazyContainerFunction<F, T> implements Function<F, LazyContainer<T>>, Serializable {
		private final Function<F,T> delegate;
		
		public LazyContainerFunction(Function<F, T> delegate) {
			this.delegate = delegate;
		}
		
		@Override
		public LazyContainer<T> apply(F input) {
			// Each input gets its own container; the delegate runs only on that container's first
			// get.
			return newLazyContainer(Suppliers2.forFunction(delegate, input));
		}
		
	}
	
	
	
}
