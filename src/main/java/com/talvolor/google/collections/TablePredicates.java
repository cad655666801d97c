/*
 * Builds a predicate that picks table cells by their value, for filtering a table's cell set.
 */
package com.talvolor.google.collections;

import java.util.Objects;

import com.google.common.base.Predicate;
import com.google.common.collect.Table.Cell;

public class TablePredicates {

    /**
     * True for a cell whose value equals the given one.
     */
    public static <R, C, V> Predicate<Cell<R, C, V>> cellValueEquals(final V value) {
        return new Predicate<Cell<R, C, V>>() {
            @Override
            public boolean apply(Cell<R, C, V> cell) {
                // Objects.equals lets a null value match cells whose value is null.
                return Objects.equals(cell.getValue(), value);
            }
        };
    }
}
