/*
 * Builds a function that adds up every cell value of a table of doubles.
 */
package com.talvolor.google.collections;

import com.google.common.base.Function;
import com.google.common.collect.Table;

public class TableFunctions {

    /**
     * The sum of all the cells of a table of numbers.
     */
    public static <R, C> Function<Table<R, C, Double>, Double> sumCellDoubleValues() {
        return new Function<Table<R, C, Double>, Double>() {
            @Override
            public Double apply(Table<R, C, Double> table) {
                // Starts at zero, so an empty table sums to 0.0; a null cell fails when it is
                // unboxed.
                double sum = 0;
                for (Double value : table.values()) {
                    sum += value;
                }
                return sum;
            }
        };
    }
}
