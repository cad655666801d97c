/*
 * Builds Guava predicates over strings (non-blank, prefix, and case-insensitive containment and
 * equality), most of them leaning on Commons Lang's StringUtils, which accepts null.
 */
package com.talvolor.google.collections;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

import com.google.common.base.Predicate;

public class StringPredicates {

    /**
     * Stateless, so a single instance serves every caller of nonBlankString.
     */
    private static final Predicate<String> NON_BLANK_STRING = new Predicate<String>() {
        @Override
        public boolean apply(String input) {
            return StringUtils.isNotBlank(input);
        }
    };

    /**
     * True for a string that is not null, empty or only whitespace.
     */
    public static Predicate<String> nonBlankString() {
        return NON_BLANK_STRING;
    }

    public static Predicate<String> startsWith(final String prefix) {
        return new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                // A null input gives false rather than throwing; the prefix match is
                // case-sensitive.
                return input != null && input.startsWith(prefix);
            }
        };
    }

    public static Predicate<String> containsIgnoreCase(final String part) {
        return new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                // StringUtils gives false when either the input or the part is null.
                return StringUtils.containsIgnoreCase(input, part);
            }
        };
    }

    public static Predicate<String> equalsIgnoreCase(final String other) {
        return new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                // StringUtils counts two nulls as equal, so a null input passes when the other
                // string is null too.
                return StringUtils.equalsIgnoreCase(input, other);
            }
        };
    }

    /**
     * True for a string equal, ignoring case, to one of the given strings.
     */
    public static Predicate<String> inIgnoreCase(final Collection<String> strings) {
        return new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                // Scans the collection in order and stops at the first match; an empty collection
                // gives false, and a null input matches only a null entry.
                for (String string : strings) {
                    if (StringUtils.equalsIgnoreCase(input, string)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
}
