/*
 * Wraps a policy name string as a serializable value object whose factory, valueOf, rejects any
 * string that fails validate; equality and hash code come from the string alone, and toString
 * returns it unchanged.
 */
package com.talvolor.bliss.music.policy;

import com.google.common.base.CharMatcher;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MusicPolicyName implements Serializable {

    private static final CharMatcher PERIOD = CharMatcher.is('.');

    private static final CharMatcher ALPHA_NUM = CharMatcher.JAVA_LETTER_OR_DIGIT;

    private final String name;

    private MusicPolicyName(String name) {
        this.name = name;
    }

    public static MusicPolicyName valueOf(String name) {
        if (!validate(name))
            throw new IllegalArgumentException(MusicPolicyName.class.getSimpleName()+
                    " must consist of alphabetic characters separated by periods. Was: " + name);
        return new MusicPolicyName(name);
    }

    /**
     * Scans the characters, allowing letters, digits and single periods; two periods in a row, or
     * any other character, returns false. For "a.b" it returns true, for "a..b" it returns false
     * at the second period, and an empty string passes because the loop never runs.
     */
    public static boolean validate(String name) {
        boolean matchedPeriod = false;
        for (char c : name.toCharArray()) {
            if (PERIOD.matches(c)&& !matchedPeriod)
                matchedPeriod=true;
            else if (ALPHA_NUM.matches(c))
                matchedPeriod=false;
            else
                return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MusicPolicyName)) return false;
        MusicPolicyName compare = (MusicPolicyName) obj;
        return new EqualsBuilder()
                .append(name, compare.name)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(name)
                .toHashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Returns the text after the last period, so "a.b.c" gives "c"; commons-lang returns an empty
     * string when there is no period, as for "abc".
     */
    public String getSimpleName() {
        return StringUtils.substringAfterLast(name, ".");
    }
}
