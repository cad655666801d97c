/*
 * Supplies comparators that can be serialized. One compares objects by their toString text, and
 * another wraps an existing comparator in a serializable class.
 */
package com.talvolor.util;

import java.io.Serializable;
import java.net.URI;
import java.util.Comparator;

public class Comparators {

	private static class ToStringComparator<T> implements Comparator<T>, Serializable {

		public int compare(T o1, T o2) {
			// Orders by string form, so URIs sort by their text; a null argument throws.
			return o1.toString().compareTo(o2.toString());
		}

	}

	public static final Comparator<Object> TO_STRING_COMPARATOR = new ToStringComparator<>();

	public static final Comparator<URI> URI_COMPARATOR = new ToStringComparator<>();

	public static <T> Comparator<T> serializable(Comparator<T> comparator) {
		// Must be a class or anonymous class to be Serializable
		return new SerializableComparator<>(comparator);
	}

	private static final class SerializableComparator<T> implements Serializable, Comparator<T> {

		private final Comparator<T> wrapped;

		public SerializableComparator(Comparator<T> comparator) {
			wrapped = comparator;
		}

		/**
		 * Serializing this wrapper only works when the wrapped comparator is itself serializable,
		 * since it is kept as a non-transient field.
		 */
		public int compare(T o1, T o2) {
			return wrapped.compare(o1, o2);
		}

	}
}
