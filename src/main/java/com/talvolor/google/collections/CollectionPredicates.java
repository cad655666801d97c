package com.talvolor.google.collections;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;

public class CollectionPredicates
{
    /**
     * Throws NullPointerException on a null collection rather than treating it as empty.
     */
    public static final Predicate<Collection<?>> EMPTY = new Predicate<Collection<?>>()
    {
        @Override
        public boolean apply(Collection<?> input)
        {
            return input.isEmpty();
        }
    };

    /**
     * Filter that matches collections holding exactly the given values, ignoring order and duplicates. Usage:
     * <p/>
     * <pre>
     * <code>
     * CollectionPredicates.only("a", "b").apply(ImmutableSet.of("b", "a")) == true
     * CollectionPredicates.only("a", "b").apply(ImmutableSet.of("c"))      == false
     * </code>
     * </pre>
     */
    public static <T> Predicate<Collection<T>> only(final T... vals)
    {
        return only(ImmutableList.copyOf(vals));
    }

    /**
     * Filter that matches collections holding exactly the given values, ignoring order and duplicates. Usage:
     * <p/>
     * <pre>
     * <code>
     * CollectionPredicates.only(ImmutableList.of("a", "b")).apply(ImmutableSet.of("b", "a")) == true
     * CollectionPredicates.only(ImmutableList.of("a", "b")).apply(ImmutableSet.of("c"))      == false
     * </code>
     * </pre>
     */
    public static <T> Predicate<Collection<T>> only(final Iterable<T> vals)
    {
        // Copied once when the predicate is built, so duplicates collapse and later changes to
        // vals do not affect matching. Null values throw NullPointerException.
        final ImmutableSet<T> outputSet = ImmutableSet.copyOf(vals);
        return new Predicate<Collection<T>>()
        {
            public boolean apply(Collection<T> input)
            {
                // Copying the input to a set drops order and duplicates, so [b, a, a] matches
                // only("a", "b").
                final ImmutableSet<T> inputSet = ImmutableSet.copyOf(input);
                return inputSet.equals(outputSet);
            }

            @Override
            public String toString()
            {
                return "only " + vals;
            }
        };
    }
}
