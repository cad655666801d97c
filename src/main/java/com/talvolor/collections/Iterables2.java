package com.talvolor.collections;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import java.util.Collection;

public class Iterables2 {

	/**
	 * Folds the items of {@code iterable} into a single value, starting from {@code initial}.
	 */
	public static <A, B> B reduce(Iterable<A> iterable, B initial, Function2<A, B> func) {
		// An empty iterable returns initial unchanged.
		B b = initial;
		for (A item : iterable) {
			b = func.apply(b, item);
		}
		return b;
	}

	/**
	 * At most limit items are copied, and the copy is made before addAll, so destination gets a
	 * snapshot. A negative limit throws, and so does a null element.
	 */
	public static <T> void drain(Iterable<? extends T> source, Collection<T> destination, int limit) {
		Iterable<? extends T> input = Iterables.limit(source, limit);
		destination.addAll(ImmutableList.<T>copyOf(input));
	}
	
	/**
	 * Performs guaranteed insertion ordering; a guard partitions the stream into a delegate iterable (that will
	 * be iterated before any other elements in the stream), with the order of the elements being the order they are returned
	 * by the underlying Iterator, and a remainder Iterable, that has its own Ordering.
	 * 
	 * @param source the underlying iterable to partition
	 * @param guard the guard used to partition
	 * @param remainderOrdering the ordering for the remainder elements
	 * @return a custom iterable
	 */
	public static <T> Iterable<T> guardedIterable(Iterable<T> source, Predicate<T> guard, Ordering<T> remainderOrdering) {
		return GuardedIterable.GuardedIterableBuilder.from(source).guardedBy(guard).orderRemainderBy(remainderOrdering).build();
	}
	
	/**
	 * Returns a distinct iterable, keeping the position of the first object that matches {@code comparator}.
	 * @param source the source Iterable
	 * @param comparator the comparator to distinct by
	 * @return the first element for each distinct key
	 */
	public static <T, U> Iterable<T> distinctKeepFirst(Iterable<T> source, Function<T,U> comparator) {
		// Index keys keep their order of first appearance and each list keeps source order, so
		// each list's head is the first item for that key. For example, [a1, b1, a2] keyed by
		// letter gives [a1, b1]. Null keys or items throw.
		ImmutableListMultimap<U, T> index = Multimaps.index(source, comparator);
		ImmutableCollection<Collection<T>> values = index.asMap().values();
		Iterable<T> result = Iterables.transform(values, IterableFunctions.<T> head());
		return result;
	}
	
	/**
	 * Returns the first item in the passed iterable, or absent otherwise. Will not work for nullable types.
	 * @param iterable the iterable to draw from
	 * @return the first item, if present.
	 */
	public static <T> Optional<T> headOptional(Iterable<T> iterable) {
		// A null first item cannot be told apart from an empty iterable; both give absent.
		return Optional.fromNullable(Iterables.getFirst(iterable, null));
	}

	/**
	 * Returns a view of the objects in {@code source}, which ensures that no item appears twice.
	 * @param source the iterable to decorate
	 * @return a view of {@code source}, ensuring only unique items.
	 */
	public static <T> Iterable<T> distinct(Iterable<T> source) {
		return new DistinctIterable<T>(source);
	}

	public static <F, T> Iterable<T> serializableTransformed(Iterable<F> results, Function<? super F, ? extends T> transform) {
		return new SerializableTransformedIterable<F, T>(results, transform);
	}
	
}
