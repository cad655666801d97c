/*
 * Wraps property keys as properties that ask for a value with no constraints or filtering, either
 * singly or for a whole array of keys. The wrappers compare equal when their keys do.
 */
package com.talvolor.bliss.music.info;

import com.talvolor.util.Option;
import com.google.common.collect.ImmutableList;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Properties {

    private Properties() {
    }

    public static <T> Property<T> noPostProcessing(final PropertyKey<T> key) {
        return new NoPostProcessingProperty<T>(key);
    }

    public static Property<?>[] noPostProcessing(final PropertyKey<?>[] keys) {
        // Makes one property per key, in the same order, so index i of the result matches keys[i];
        // an empty array gives an empty array.
        final Property<?>[] props = new Property<?>[keys.length];
        for (int i = 0; i < keys.length; i++) {
            props[i] = noPostProcessing(keys[i]);
        }
        return props;
    }

    private static final class NoPostProcessingProperty<T> implements Property<T> {
        private final PropertyKey<T> key;

        private NoPostProcessingProperty(final PropertyKey<T> key) {
            this.key = key;
        }

        public PropertyKey<T> getPropertyKey() {
            return key;
        }

        public Iterable<PropertyConstraints> getConstraints() {
            return ImmutableList.of();
        }

        public Option<T> filter(final T value) {
            // Passes the value through unchanged, matching willFilter's false.
            return Option.some(value);
        }

        public boolean willFilter() {
            return false;
        }

        @Override
        public boolean equals(final Object obj) {
            // Equality rests only on the key, which compares by name, so two wrappers made from
            // keys with the same name are equal.
            return obj instanceof NoPostProcessingProperty
                    && new EqualsBuilder().append(key, ((NoPostProcessingProperty<?>) obj).key).isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(key).toHashCode();
        }

        @Override
        public String toString() {
            return "Property[" + key + "]";
        }
    }
}
