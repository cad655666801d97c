package com.talvolor.google.collections;

import java.util.List;

import com.google.common.collect.Ordering;

public class Orderings {

    /**
     * Orders the given values as they are listed, and every other value after them (those being
     * equal to each other).
     */
    public static <T> Ordering<T> explicitOtherValuesLast(final List<? extends T> values) {
        return new Ordering<T>() {
            @Override
            public int compare(T left, T right) {
                return Integer.compare(rank(left), rank(right));
            }

            private int rank(T value) {
                int index = values.indexOf(value);
                return index < 0 ? values.size() : index;
            }
        };
    }
}
