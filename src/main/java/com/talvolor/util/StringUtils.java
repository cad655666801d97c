/*
 * Static string helpers that keep nothing between calls. DIGIT_ALPHABETIC_PAIRS drives number-word
 * conversion and digit replacement and removal, and STOP_WORDS drives stop-word removal. The other
 * methods compare strings by Levenshtein ratio, common prefix, common substring and collation
 * group. They also split while keeping delimiters, escape characters, URL-encode, and join lists
 * into readable phrases.
 */
package com.talvolor.util;

import com.talvolor.google.collections.StringFunctions;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class StringUtils {
    private static final Logger LOG = Logger.getLogger(StringUtils.class);
    /**
     * matches() must cover the whole input, hence the .* on both sides; DOTALL lets a digit after
     * a line break still count.
     */
    private static final Pattern CONTAINS_DIGITS = Pattern.compile(".*[0-9].*", Pattern.DOTALL);

    public static boolean containsDigits(String string) {
        return CONTAINS_DIGITS.matcher(string).matches();
    }

    /**
     * Each list holds one-character strings; ALPHABETIC_CHARS_UPPER_CASE is the Latin list
     * followed by the accented one.
     */
    public static final List<String> LATIN_CHARS_UPPER_CASE = Splitter.fixedLength(1).splitToList("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    public static final List<String> NON_LATIN_CHARS_UPPER_CASE = Splitter.fixedLength(1).splitToList("ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖØÙÚÛÜÝ");
    public static final List<String> ALPHABETIC_CHARS_UPPER_CASE = ImmutableList.<String>builder()
            .addAll(LATIN_CHARS_UPPER_CASE)
            .addAll(NON_LATIN_CHARS_UPPER_CASE)
            .build();

    public static final List<String> DIGITS = ImmutableList.of("0", "1", "2", "3", "4", "5", "6", "7", "8", "9");

    /**
     * Maps digits to English words, then 1 to 9 to Roman numerals. Order matters: convertToNumeric
     * takes the first match, and the replace and remove loops run top to bottom.
     */
    private static final List<Tuple<Integer, String>> DIGIT_ALPHABETIC_PAIRS = ImmutableList.of(
            new Tuple<>(0, "zero"),
            new Tuple<>(1, "one"),
            new Tuple<>(2, "two"),
            new Tuple<>(3, "three"),
            new Tuple<>(4, "four"),
            new Tuple<>(5, "five"),
            new Tuple<>(6, "six"),
            new Tuple<>(7, "seven"),
            new Tuple<>(8, "eight"),
            new Tuple<>(9, "nine"),
            new Tuple<>(1, "I"),
            new Tuple<>(2, "II"),
            new Tuple<>(3, "III"),
            new Tuple<>(4, "IV"),
            new Tuple<>(5, "V"),
            new Tuple<>(6, "VI"),
            new Tuple<>(7, "VII"),
            new Tuple<>(8, "VIII"),
            new Tuple<>(9, "IX")
    );

    public static final List<String> STOP_WORDS = ImmutableList.of("the", "and", "of");

    /**
     * Numeric input comes back unchanged; otherwise a whole-string, case-insensitive match gives
     * the digit, e.g. "Three" gives "3" and "iv" gives "4"; anything else gives null.
     */
    public static String convertToNumeric(String string) {
        if (org.apache.commons.lang3.StringUtils.isNumeric(string)) {
            return string;
        }
        for (Tuple<Integer, String> digitAlphabeticPair : DIGIT_ALPHABETIC_PAIRS) {
            if (string.equalsIgnoreCase(digitAlphabeticPair.b)) {
                return digitAlphabeticPair.a.toString();
            }
        }
        return null;
    }

    /**
     * Replaces digits with words in table order, so "a10" becomes "a1zero", then "aonezero".
     */
    public static String replaceDigitsWithAlphabetic(String string) {
        String workingString = string;
        for (Tuple<Integer, String> digitAlphabeticPair : DIGIT_ALPHABETIC_PAIRS) {
            workingString = org.apache.commons.lang3.StringUtils.replace(workingString, digitAlphabeticPair.a.toString(), digitAlphabeticPair.b.toString());
        }
        return workingString;
    }

    /**
     * Prefixes each listed character with escaper, one character at a time: ("a.b*", ".*", "\\")
     * gives "a\\.b\\*". List the escaper's own character first, or escapers inserted earlier get
     * escaped again.
     */
    public static String escapeAny(String string, String charsToEscape, String escaper ) {
        String workingString = string;
        for (int index = 0; index < charsToEscape.length(); index++) {
            char charToEscape = charsToEscape.charAt(index);
            workingString = org.apache.commons.lang3.StringUtils.replace(workingString, ""+charToEscape, escaper+charToEscape);
        }
        return workingString;
    }

    /**
     * Form-encodes for URLs, so spaces become "+"; if the charset lookup failed it would log and
     * return "".
     */
    public static String encodeUtf8(String string) {
        try {
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.error("UTF-8 is not supported, is the world coming to an end?", e);
            return "";
        }
    }

    /**
     * Each char found in delimiters ends the current part and becomes its own element; empty parts
     * are dropped, so "a,b;;c" with ",;" gives [a, ",", b, ";", ";", c].
     */
    public static String[] splitReturningDelimiters(String toSplit, String delimiters) {
        List<String> parts = Lists.newArrayList();

        StringBuffer buf_this_part = new StringBuffer();
        for (int i=0; i<toSplit.length(); i++) {
            String c = ""+toSplit.charAt(i);
            if (delimiters.contains(c)) {
                if ( buf_this_part.length() > 0 ) parts.add(buf_this_part.toString());
                parts.add(c);
                buf_this_part = new StringBuffer();
            } else {
                buf_this_part.append(c);
            }
        }

        if ( buf_this_part.length() > 0 ) parts.add( buf_this_part.toString() );

        return parts.toArray( new String[parts.size()] );
    }

    /**
     * Pairs lower-cased strings by position, padding the shorter side with "". It stops at the
     * first position where both sides are empty: when both run out, or when both yield "".
     */
    public static Iterable<Double> differenceRatioIgnoreCase(Iterable<String> iter1, Iterable<String> iter2) {
        List<Double> differenceRatios = Lists.newArrayList();

        Iterator<String> iter1Iterator = iter1.iterator();
        Iterator<String> iter2Iterator = iter2.iterator();
        while (true) {
            String iter1String = iter1Iterator.hasNext() ? iter1Iterator.next().toLowerCase() : "";
            String iter2String = iter2Iterator.hasNext() ? iter2Iterator.next().toLowerCase() : "";
            if (iter1String.isEmpty() && iter2String.isEmpty()) {
                break;
            }
            differenceRatios.add(differenceRatioIgnoreCase(iter1String, iter2String));
        }
        return differenceRatios;
    }

    /**
     * Distance on lower-cased strings over the longer length: "Cat" vs "cart" gives 1 / 4 = 0.25.
     * Two empty strings give 0.0 / 0.0, which is NaN.
     */
    public static Double differenceRatioIgnoreCase(String str1, String str2) {
        int levenshteinDistance = org.apache.commons.lang3.StringUtils.getLevenshteinDistance(str1.toLowerCase(), str2.toLowerCase());
        String longer = str1.length() >= str2.length() ? str1 : str2;
        return (double) levenshteinDistance / (double) longer.length();
    }

    /**
     * At each index it collects stringAtOrEmpty(index) for every string into a set. It keeps going
     * while the set holds exactly one nonempty value, so an empty input gives "".
     */
    public static String longestCommonStartsWith(Iterable<String> strings) {
        StringBuffer commonString = new StringBuffer();
        int index = 0;

        while (true) {
            ImmutableSet<String> uniqueStrings = ImmutableSet.copyOf(Iterables.transform(strings, StringFunctions.stringAtOrEmpty(index)));
            if (uniqueStrings.size() == 1 && uniqueStrings.iterator().next().length() > 0) {
                commonString.append(uniqueStrings.iterator().next());
                index++;
            } else {
                break;
            }
        }

        return commonString.toString();
    }

    /**
     * Deletes every digit, e.g. "r2d2" gives "rd".
     */
    public static String removeDigits(String string) {
        String workingString = string;
        for (Tuple<Integer, String> digitAlphabeticPair : DIGIT_ALPHABETIC_PAIRS) {
            workingString = org.apache.commons.lang3.StringUtils.remove(workingString, digitAlphabeticPair.a.toString());
        }
        return workingString;

    }

    /**
     * Compares case-insensitively and returns the match in lower case; num[i][j] is the length of
     * the common run ending at str1[i] and str2[j], using memory proportional to both lengths.
     */
    public static String longestCommonSubstring(String str1, String str2) {
        StringBuilder sb = new StringBuilder();
        if (str1 == null || str1.isEmpty() || str2 == null || str2.isEmpty()) {
            return "";
        }

        str1 = str1.toLowerCase();
        str2 = str2.toLowerCase();

        int num[][] = new int[str1.length()][str2.length()];
        int maxlen = 0;
        int lastSubsBegin = 0;

        for (int i = 0; i < str1.length(); i++) {
            for (int j = 0; j < str2.length(); j++) {
                if (str1.charAt(i) == str2.charAt(j)) {
                    if ((i == 0) || (j == 0)) {
                        num[i][j] = 1;
                    } else {
                        num[i][j] = 1 + num[i - 1][j - 1];
                    }

                    // Only a strictly longer run replaces the best, so the first of equal length
                    // wins.
                    if (num[i][j] > maxlen) {
                        maxlen = num[i][j];
                        // generate substring from str1 => i
                        int thisSubsBegin = i - num[i][j] + 1;
                        // A best run with an unchanged start just grew by one char: for "abcd" vs
                        // "xbcy", "b" is found at i=1, then "bc" at i=2, so "c" is appended.
                        if (lastSubsBegin == thisSubsBegin) {
                            //if the current LCS is the same as the last time this block ran
                            sb.append(str1.charAt(i));
                        } else {
                            //this block resets the string builder if a different LCS is found
                            lastSubsBegin = thisSubsBegin;
                            sb = new StringBuilder();
                            sb.append(str1.substring(lastSubsBegin, i + 1));
                        }
                    }
                }
            }
        }

        return sb.toString();
    }


    public static String removeStopWords(String s) {
        String working = s;

        for (String word : STOP_WORDS) {
            // (?i) ignores case; the word matches anywhere, even inside longer words, and the
            // surrounding spaces stay.
            working = working.replaceAll("(?i)" + word, "");
        }

        return working;
    }

    /**
     * [a, b, c] with "," and "and" gives "a, b, and c"; two items give "a and b"; one item comes
     * back as is, and none gives "".
     */
    public static <T> String joinWithLast(final Stream<String> values, final String delim,
                                          final String lastDelim) {

        return values.collect(Collectors.collectingAndThen(Collectors.toList(), stringList -> {
            final int last = stringList.size() - 1;
            if (last < 1)  {
                return String.join("", stringList);
            }
            if (last == 1) {
                return String.join(" " + lastDelim + " ", stringList);
            }

            return String.join(delim + " " + lastDelim + " ",
                    String.join(delim + " ", stringList.subList(0, last)),
                    stringList.get(last));
        }));

    }

    /**
     * Needs at least one value, since an empty list makes subList(0, -1) throw. All but the last
     * are transformed and joined with ", ", while the last is returned untransformed; a single
     * value is transformed and paired with absent.
     */
    public static <T> Tuple<String, Optional<String>> joinTransformed(List<String> values, Function<String, String> aTransformer) {
        if (values.size() == 1) {
            return Tuple.create(aTransformer.apply(values.get(0)), Optional.<String>absent());
        }

        List<String> startNames = values.subList(0, values.size() -1).stream().map(aTransformer).collect(Collectors.toList());
        Optional<String> lastName = Optional.of(values.get(values.size() - 1));

        return Tuple.create(Joiner.on(", ").join(startNames), lastName);
    }

    /**
     * Groups the strings that a collator of the given strength (such as Collator.PRIMARY, which
     * ignores case and accents) takes as equal, counting each exact spelling within its group.
     * Groups and spellings keep the order in which they first appear.
     */
    public static Map<CollationKey, Map<String, Integer>> countByCollation(Iterable<String> strings, int collatorStrength) {
        // Uses the default locale's collator, so groups can differ by locale.
        Collator collator = Collator.getInstance();
        collator.setStrength(collatorStrength);
        Map<CollationKey, Map<String, Integer>> groups = new LinkedHashMap<>();
        for (String string : strings) {
            // With PRIMARY strength, ["Apple", "apple", "Apple"] gives one group, {Apple=2,
            // apple=1}.
            groups.computeIfAbsent(collator.getCollationKey(string), key -> new LinkedHashMap<>())
                    .merge(string, 1, Integer::sum);
        }
        return groups;
    }
}
