/*
 * Base for information records held as a map from property key to optional value, where changing a
 * property returns a new record that the subclass builds through update.
 */
package com.talvolor.bliss.music.info.common;

import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.util.Option;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

public abstract class ImmutableInfo<Info> implements java.io.Serializable {
    private final Map<PropertyKey<?>, Option<? extends Object>> properties;

    public ImmutableInfo(final Map<PropertyKey<?>, Option<? extends Object>> properties) {
        // The given map is stored as is, not copied.
        this.properties = properties;

    }

    public abstract Info getInfo();

    public Iterable<PropertyKey<?>> getPropertyKeys() {
        return properties.keySet();
    }

    public <T> Option<T> getProperty(final PropertyKey<T> key) {
        // Absent keys give none. A key stored with none, as updateProperty does for a null value,
        // is still passed to key.find.
        if (properties.containsKey(key)) {
            return key.find(properties);
        }
        return Option.none();
    }

    public ImmutableInfo<Info> updateProperty(final PropertyKey<?> propertyKey, final Object apply) {
        // A null value is kept as an explicit none entry rather than removing the key.
        final Option<?> value = apply == null ? Option.none() : Option.some(apply);
        final Map<PropertyKey<?>, Option<? extends Object>> propertiesWithoutNewVal
                = Maps.filterKeys(properties, new Predicate() {
            public boolean apply(Object key) {
                return !propertyKey.equals(key);
            }
        });
        final ImmutableMap<PropertyKey<?>, Option<?>> newMap = ImmutableMap.<PropertyKey<?>, Option<?>>builder()
                .putAll(propertiesWithoutNewVal)
                .put(propertyKey, value).build();
        return update(newMap);
    }

    protected abstract ImmutableInfo update(final ImmutableMap<PropertyKey<?>, Option<?>> newMap);

    protected Map<PropertyKey<?>, Option<? extends Object>> getProperties() {
        return properties;
    }

}
