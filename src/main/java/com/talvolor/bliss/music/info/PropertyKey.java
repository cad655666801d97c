/*
 * Names an info property and carries its value type only at compile time. find looks the key up in
 * a map of options and casts the result to that type.
 */
package com.talvolor.bliss.music.info;

import com.talvolor.util.Option;

import java.io.Serializable;
import java.util.Map;

/**
 * Names a property of an info. Keys are equal when their names are.
 */
public final class PropertyKey<T> implements Serializable {
    private final String name;

    private PropertyKey(final String name) {
        this.name = name;
    }

    public static <T> PropertyKey<T> create(final String name) {
        return new PropertyKey<T>(name);
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public Option<T> find(final Map<PropertyKey<?>, ? extends Option<? extends Object>> properties) {
        final Option<? extends Object> value = properties.get(this);
        // A missing entry gives none. The cast is unchecked, so a value stored under a same-named
        // key of another type fails only when it is used.
        return value == null ? Option.<T>none() : (Option<T>) value;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof PropertyKey && name.equals(((PropertyKey<?>) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
