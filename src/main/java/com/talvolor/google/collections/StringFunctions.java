/*
 * Supplies reusable Guava functions that turn a string into another string or a derived value, for
 * use in transforms. Constant fields hold functions without arguments, and each factory method
 * captures its arguments (a regex, an index, a charset, replacement pairs) in an anonymous
 * function. No function keeps state beyond those captured values, so one instance can be reused
 * freely. Ones built on String methods throw on null input, while StringUtils-based ones pass null
 * through.
 */
package com.talvolor.google.collections;

import com.talvolor.util.Tuple;
import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

public class StringFunctions {
    public static final Function<String, String> START_LOWER_CASE = new Function<String, String>() {
        @Override
        public String apply(String input) {
            return StringUtils.uncapitalize(input);
        }
    };

    public static final Function<String, String> TO_TITLE_CASE = new Function<String, String>() {
        @Override
        public String apply(String input) {
            return WordUtils.capitalize(input);
        }
    };

    public static final Function<String, String> TO_LOWER_CASE = new Function<String, String>() {
        @Override
        public String apply(String input) {
            return input.toLowerCase();
        }
    };

    public static final Function<String, String> TO_UPPER_CASE = new Function<String, String>() {
        @Override
        public String apply(String input) {
            return input.toUpperCase();
        }
    };

    public static final Function<String, String> CAPITALISE = new Function<String, String>() {
        @Override
        public String apply(String input) {
            return StringUtils.capitalize(input);
        }
    };

    public static final Function<String, String> REMOVE_LEADING_ZEROES = new Function<String, String>() {
        @Override
        public String apply(String input) {
            // Only leading '0' characters go, so "0070" becomes "70" and "000" becomes the empty
            // string; inner and trailing zeros stay.
            return CharMatcher.is('0').trimLeadingFrom(input);
        }
    };

    public static final Function<String, String> REMOVE_WHITESPACE = new Function<String, String>() {
        @Override
        public String apply(String input) {
            return StringUtils.deleteWhitespace(input);
        }
    };

    public static final Function<String, String> TRIM = new Function<String, String>() {
        @Override
        public String apply(String input) {
            return StringUtils.trim(input);
        }
    };

    /**
     * Returns the regex group, if any.
     */
    public static Function<String, Optional<String>> regexGroup(final int groupNum, String regex) {
        // Compiled once when the factory is called, so an invalid regex fails here rather than on
        // each apply, and every call shares the pattern.
        final Pattern compile = Pattern.compile(regex);
        return new Function<String, Optional<String>>() {
            public Optional<String> apply(String input) {
                Matcher matcher = compile.matcher(input);

                // find looks for the first match anywhere in the input, not a whole-string match;
                // asking for a group number above the pattern's group count throws
                // IndexOutOfBoundsException.
                if (matcher.find()) {
                    String group = matcher.group(groupNum);
                    // A group that took no part in the match (null) and an empty group both become
                    // absent; for example "a(b*)" on "ac" matches with group 1 empty, giving
                    // absent.
                    return (null != group && !"".equals(group)) ? Optional.of(group) : Optional.<String>absent();
                } else
                    return Optional.absent();

            }
        };
    }

    public static Function<String, Integer> levenshteinDifference(final String luhn) {
        return new Function<String, Integer>() {
            @Override
            public Integer apply(String input) {
                // The captured string is the first argument and each input the second; the result
                // is the number of single-character edits between them, for example 1 for "cat"
                // and "cut".
                return StringUtils.getLevenshteinDistance(luhn, input);
            }
        };
    }

    /**
     * Returns the char at given index as a string.
     */
    public static Function<String, String> stringAt(int index) {
        return new Function<String, String>() {
            public String apply(String input) {
                // Throws StringIndexOutOfBoundsException when index is not below the input length.
                return input.charAt(index) + "";
            }
        };
    }

    /**
     * Returns the char at given index as a string, or empty string if it goes out of bounds.
     */
    public static Function<String, String> stringAtOrEmpty(int index) {
        return new Function<String, String>() {
            public String apply(String input) {
                // The check equals index < length, so index 3 on "abc" gives "" while index 2
                // gives "c".
                return input.length() >= index + 1 ? input.charAt(index) + "" : "";
            }
        };
    }

    public static Function<String, String> urlEncode(final String charset) {
        return new Function<String, String>() {
            public String apply(String input) {
                try {
                    // Uses form encoding, so a space becomes '+'; an unknown charset name is only
                    // detected here, on each apply, and rethrown unchecked.
                    return URLEncoder.encode(input, charset);
                } catch (UnsupportedEncodingException e) {
                    throw Throwables.propagate(e);
                }
            }
        };
    }

    public static Function<String, String> removeEnd(final int i) {
        return new Function<String, String>() {
            @Override
            public String apply(String input) {
                // Math.max clamps the end at 0, so removing 5 characters from "abc" gives ""
                // instead of throwing.
                return input.substring(0, Math.max(0, input.length() - i));
            }
        };
    }

    public static final Function<String, String> remove(final String toRemove) {
        return new Function<String, String>() {
            @Override
            public String apply(String input) {
                return StringUtils.remove(input, toRemove);
            }
        };
    }

    public static Function<String, String> surround(final int index, final String start, final String end) {
        return new Function<String, String>() {
            @Override
            public String apply(String it) {
                // The character at index is wrapped rather than inserted: "abc" with index 1, "["
                // and "]" gives "a[b]c"; index must be below the length.
                String part1 = it.substring(0, index);
                String part2 = it.substring(index + 1, it.length());
                return part1 + start + it.charAt(index) + end + part2;
            }
        };
    }

    public static final Function<String, String> prepend(final String toAdd) {
        return new Function<String, String>() {
            public String apply(String input) {
                return toAdd + input;
            }
        };
    }

    public static Function<String, String> replace(final Iterable<Tuple<String, String>> replacements) {
        return new Function<String, String>() {
            public String apply(String input) {
                for (Tuple<String, String> replacement : replacements) {
                    // Pairs run in iteration order, each on the previous result, so (a→b) then
                    // (b→c) turns "a" into "c"; every literal occurrence is replaced, not a regex.
                    input = input.replace(replacement.a, replacement.b);
                }
                return input;
            }
        };
    }

    public static Function<? super String, String> append(final String string) {
        return new Function<String, String>() {
            public String apply(String input) {
                return input + string;
            }
        };
    }
}
