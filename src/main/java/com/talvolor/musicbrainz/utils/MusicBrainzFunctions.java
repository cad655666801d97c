/*
 * Shared wrappers that lift plain Guava functions into Option-returning ones for the per-entity
 * function classes. stringOption turns null or empty strings into none. The three wrapper classes
 * differ in when they produce none: after an empty-string check, never, or when a predicate
 * rejects the input.
 */
package com.talvolor.musicbrainz.utils;

import com.talvolor.musicbrainz.Release;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

/**
 * Helper functions for MusicBrainz Entities.
 */
class MusicBrainzFunctions {

    /**
     * Example: both null and "" give none, while " " has length 1 and gives some(" "), because no
     * trimming is done.
     */
    static Option<String> stringOption(final String s) {
        if (s == null || s.length() == 0) {
            return Option.none();
        } else {
            return Option.some(s);
        }
    }

    /**
     * Public so the entity function classes can build constants such as OPTIONAL_TITLE; its
     * constructor is package-private.
     */
    public static final class OptionalStringWrapperFunction<U> implements Function<U, Option<String>> {

        private Function<U, String> wrapped;

        OptionalStringWrapperFunction(final Function<U, String> wrapped) {
            this.wrapped = wrapped;
        }

            @Override
            public Option<String> apply(U input) {
                return stringOption(wrapped.apply(input));

            }

    }

    /**
     * Wraps the result in some without examining it, so it suits only fields that are treated as
     * always present.
     */
    static final class MandatoryWrapperFunction<T> implements Function<Release, Option<T>> {

        private final Function<Release, T> wrapped;

        MandatoryWrapperFunction(final Function<Release, T> wrapped) {
            this.wrapped = wrapped;
        }

            @Override
            public Option<T> apply(Release release) {
                return Option.some(wrapped.apply(release));
            }

    }

    /**
     * Tests the predicate first and calls the wrapped function only when the predicate passes, so
     * the function never runs on rejected input.
     */
    static final class OptionalByPredicateWrapperFunction<U, T> implements Function<U, Option<T>> {
        private final Function<U, T> wrapped;
        private final Predicate<U> predicate;

        OptionalByPredicateWrapperFunction(final Function<U, T> wrapped,
                final Predicate<U> predicate) {
            this.wrapped = wrapped;
            this.predicate = predicate;
        }

            @Override
            public Option<T> apply(final U input) {
                return predicate.apply(input) ? Option.some(wrapped.apply(input)) : Option.<T>none();
            }
    }
}
