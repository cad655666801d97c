package com.talvolor.util.function;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.apache.log4j.Logger;

public class MorePredicates {

	/**
	 * The predicate, with the given name as its toString.
	 */
	public static <T> Predicate<T> named(final String name, final Predicate<T> predicate) {
		return new Predicate<T>() {
			@Override
			public boolean test(T t) {
				return predicate.test(t);
			}

			@Override
			public String toString() {
				return name;
			}
		};
	}

	/**
	 * The predicate, logging each time it is false.
	 */
	public static <T> Predicate<T> logFalse(final Logger log, final Predicate<T> predicate) {
		return new Predicate<T>() {
			@Override
			public boolean test(T t) {
				boolean result = predicate.test(t);
				if (!result) {
					log.info("Predicate " + predicate + " was false for " + t);
				}
				return result;
			}

			@Override
			public String toString() {
				return predicate.toString();
			}
		};
	}

	/**
	 * True for the first limit tests, false from then on.
	 */
	public static <T> Predicate<T> countLimiter(final int limit) {
		final AtomicInteger count = new AtomicInteger();
		return new Predicate<T>() {
			@Override
			public boolean test(T t) {
				return count.incrementAndGet() <= limit;
			}

			@Override
			public String toString() {
				return "count limiter of " + limit;
			}
		};
	}
}
