package com.talvolor.google.collections;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.Set;

public class Functions
{
    public static final Function<Object, Class> CLASS_OF = new Function<Object, Class>()
    {
        public Class apply(Object input)
        {
            // A null input throws NullPointerException.
            return input.getClass();
        }
    };

    /**
     * Function that's turning iterables into sets.
     */
    public static final <T> Function<Iterable<T>, Set<T>> iterableToSet()
    {
        return new Function<Iterable<T>, Set<T>>()
        {
            @Override
            public Set<T> apply(Iterable<T> input)
            {
                // Duplicates are dropped, keeping first-seen order. A null element throws
                // NullPointerException.
                return ImmutableSet.copyOf(input);
            }
        };
    }

    /**
     * No-op function.
     */
    public static final <T> Function<T, Void> noop()
    {
        return new Function<T, Void>()
        {
            @Override
            public Void apply(T dummy)
            {
                return null;
            }
        };
    }

    /**
     * Turns suppliers into the values they return.
     */
    public static final <T> Function<Supplier<T>, T> supplierGet()
    {
        return new Function<Supplier<T>, T>()
        {
            @Override
            public T apply(Supplier<T> supplier)
            {
                // The supplier is called on every apply, so a non-memoizing supplier may give a
                // different value each time.
                return supplier.get();
            }
        };
    }

    /**
     * Function that applies a cast of the given generic type to the objects.
     */
    public static final <T, U> Function<T, U> cast(final Class<U> clazz)
    {
        return new Function<T, U>()
        {
            public U apply(T input)
            {
                // Throws ClassCastException when the input is not an instance of clazz. Null
                // passes through as null.
                return clazz.cast(input);
            }
        };
    }

    /**
     * Mapping function that is just returning a constant value, no matter the input.
     */
    public static <D, E> Function<D, E> constant(final E value)
    {
        return new ConstantFunction<D, E>(value);
    }

    /**
     * A function that is returning the given constant value.
     *
     * @param <D> the input type
     * @param <E> the output type
     */
    private static class ConstantFunction<D, E> implements Function<D, E>, Serializable
    {
        /**
         * Since ConstantFunction is Serializable, this value must also be serializable for the
         * function to serialize.
         */
        private final E value;

        public ConstantFunction(final E value)
        {
            this.value = value;
        }

        @Override
        public E apply(D from)
        {
            return value;
        }
    }

    /**
     * Assigns the given object to all values if the predicate is fulfilled.
     * Otherwise keeps the value.
     */
    public static <T> Function<T, T> overwriteWith(final Predicate<T> predicate, final T toOverwriteWith)
    {
        return new Function<T, T>()
        {
            @Override
            public T apply(T input)
            {
                // The predicate sees the original input, and the same toOverwriteWith instance is
                // returned for every match.
                if (predicate.apply(input))
                {
                    return toOverwriteWith;
                } else
                {
                    return input;
                }
            }
        };
    }
}
