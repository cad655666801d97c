/*
 * Wraps a java.util.function predicate so that its toString is a chosen name, while test passes
 * straight through to the wrapped predicate; anything that prints the predicate shows that name.
 */
package com.talvolor.util.function;

import java.util.function.Predicate;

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
}
