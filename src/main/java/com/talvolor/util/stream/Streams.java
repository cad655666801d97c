package com.talvolor.util.stream;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

public class Streams {

	/**
	 * A stream filter that keeps the first element of each property value; it remembers the values
	 * it has seen, so a new one is needed for each stream.
	 */
	public static <T> Predicate<T> distinctByProperty(final Function<? super T, ?> property) {
		final Set<Object> seen = ConcurrentHashMap.newKeySet();
		return new Predicate<T>() {
			@Override
			public boolean test(T t) {
				return seen.add(property.apply(t));
			}
		};
	}
}
