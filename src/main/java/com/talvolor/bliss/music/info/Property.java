package com.talvolor.bliss.music.info;

import com.talvolor.util.Option;

/**
 * A property asked of an information source, with the constraints and filter its values must pass.
 */
public interface Property<T> {

    PropertyKey<T> getPropertyKey();

    Iterable<PropertyConstraints> getConstraints();

    /**
     * @return the value as filtered, or none when nothing of it passes
     */
    Option<T> filter(T value);

    boolean willFilter();
}
