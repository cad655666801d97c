package com.talvolor.google.collections;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;

public class Maps
{
    /**
     * Creates indexes for all elements in the given list. Order of the input list is preserved,
     * the resulting map will be an ImmutableMap.
     */
    static <E> ImmutableMap<E, Integer> indexMap(Collection<E> list)
    {
        // E.g. [a, b, c] gives {a=0, b=1, c=2}. A repeated element makes build() throw
        // IllegalArgumentException, and a null element throws NullPointerException.
        ImmutableMap.Builder<E, Integer> builder = new ImmutableMap.Builder<E, Integer>();

        int i = 0;
        for (E e : list)
        {
            builder.put(e, i++);
        }

        return builder.build();
    }

    /**
     * Maps the given variables to a map of keys and their mapped values.
     */
    public static <K, V> ImmutableMap<K, V> toMap(Iterable<K> keys, Function<K, V> valueFunc)
    {
        ImmutableMap.Builder<K, V> builder = new ImmutableMap.Builder<K, V>();
        for (K k : keys)
        {
            // valueFunc is called once per key in iteration order. Duplicate keys fail at build(),
            // and a null value throws NullPointerException.
            builder.put(k, valueFunc.apply(k));
        }
        return builder.build();
    }

    /**
     * Takes the given Immutable map with optional keys, and maps all items with present keys to the unwrapped
     * variable. The mapped variables where the key is mapped to Optional#absent are simply put in a
     * large trashcan.
     */
    public static <K, V> ImmutableMap<K, V> immutableMapIgnoreAbsent(ImmutableMap<Optional<K>, V> source)
    {
        ImmutableMap.Builder<K, V> mapBuilder = ImmutableMap.builder();
        for (final Map.Entry<Optional<K>, V> variable : source.entrySet())
        {
            // E.g. {Optional.of(a)=1, absent=2} gives {a=1}. Present keys stay unique because the
            // source keys are unique.
            if (variable.getKey().isPresent())
            {
                mapBuilder.put(variable.getKey().get(), variable.getValue());
            }
        }
        return mapBuilder.build();
    }
}
