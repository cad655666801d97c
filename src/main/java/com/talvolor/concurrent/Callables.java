package com.talvolor.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Callables {

	/**
	 * One callable that calls each of the given ones in turn, giving their results in order. The
	 * first failure stops it.
	 */
	public static <T> Callable<List<T>> aggregate(final Iterable<? extends Callable<T>> callables) {
		return new Callable<List<T>>() {
			@Override
			public List<T> call() throws Exception {
				List<T> results = new ArrayList<T>();
				for (Callable<T> callable : callables) {
					results.add(callable.call());
				}
				return results;
			}
		};
	}
}
