/*
 * Converts between java.util.Optional and Option in both directions, and collapses optionals or
 * iterables into streams, lists and collections. The flattening helpers drop empty optionals and
 * keep the order of the present ones.
 */
package com.talvolor.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

public class Optionals {
    public static <T> Optional<T> fromOption(Option<T> option) {
        // A populated Option that holds null also becomes empty, because Optional.of would reject
        // the null.
        if (!option.populated() || option.get() == null) {
            return Optional.empty();
        }

        return Optional.of(option.get());
    }

    public static <T> Option<T> toOption(Optional<T> optional) {
        return optional.map(v -> Option.some(v))
                .orElse(Option.none());
    }

    /**
     * The contained values, or none when empty.
     */
    public static <T> Iterable<T> flatten(Optional<? extends Iterable<? extends T>> optional) {
        // The unmodifiable view stops callers from removing elements through the returned
        // iterable's iterator; an empty optional yields an empty immutable list.
        return optional.isPresent() ? Iterables.<T>unmodifiableIterable(optional.get()) : ImmutableList.<T>of();
    }

    /**
     * The values of the present optionals, in order.
     */
    @SafeVarargs
    public static <T> Stream<T> flattenedStream(Optional<? extends T>... optionals) {
        return flattenedStream(Stream.of(optionals));
    }

    public static <T> Stream<T> flattenedStream(Stream<? extends Optional<? extends T>> optionals) {
        // Filtering before get means get is never called on an empty optional; for example (a,
        // empty, b) yields a then b.
        return optionals.filter(Optional::isPresent).map(Optional::get);
    }

    @SafeVarargs
    public static <T> List<T> flattenedList(Optional<? extends T>... optionals) {
        // The type witness fixes the stream's element type to T so the collected result is a
        // List<T>.
        return Optionals.<T>flattenedStream(optionals).collect(Collectors.toList());
    }

    /**
     * The first element, or empty for an empty iterable.
     */
    public static <T> Optional<T> headOrEmpty(Iterable<T> iterable) {
        Iterator<T> iterator = iterable.iterator();
        // Only the first element is examined, so a null first element gives empty rather than
        // falling through to the second one.
        return iterator.hasNext() ? Optional.ofNullable(iterator.next()) : Optional.<T>empty();
    }

    /**
     * The value as a one-element collection, or an empty one.
     */
    public static <T> Collection<T> toCollection(Optional<T> optional) {
        // Both singletonList and emptyList are immutable, so callers must copy the result before
        // adding to it.
        return optional.isPresent() ? Collections.singletonList(optional.get()) : Collections.<T>emptyList();
    }
}
