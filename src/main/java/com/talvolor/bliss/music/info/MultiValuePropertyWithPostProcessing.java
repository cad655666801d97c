/*
 * A multi-valued property whose filter keeps only the values that pass the predicate, copied into
 * a new immutable list. It has no constraints and always reports that it filters.
 */
package com.talvolor.bliss.music.info;

import com.talvolor.util.Option;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

/**
 * A property with many values, of which only those passing the predicate are kept.
 */
public class MultiValuePropertyWithPostProcessing<T> implements Property<Iterable<T>> {
    private final PropertyKey<Iterable<T>> key;
    private final Predicate<T> predicate;

    public MultiValuePropertyWithPostProcessing(final PropertyKey<Iterable<T>> key, final Predicate<T> predicate) {
        this.key = key;
        this.predicate = predicate;
    }

    public PropertyKey<Iterable<T>> getPropertyKey() {
        return key;
    }

    public Iterable<PropertyConstraints> getConstraints() {
        return ImmutableList.of();
    }

    public Option<Iterable<T>> filter(final Iterable<T> values) {
        // The result is always some, even when no value passes: filtering [a, b] where neither
        // passes gives some of an empty list, not none.
        return Option.<Iterable<T>>some(ImmutableList.copyOf(Iterables.filter(values, predicate)));
    }

    public boolean willFilter() {
        return true;
    }
}
