package com.talvolor.google.collections;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.regex.Pattern;

public class Predicates
{
    /**
     * Returns a filter that tracks the previously seen values and responds true for every object
     * that has already been seen before, by equality.
     */
    public static <T> Predicate<T> filterDuplicates()
    {
        return new Predicate<T>()
        {
            /**
             * Used to track previously returned values.
             */
            private final Set<T> previouslyReturned = Sets.newHashSet();

            public boolean apply(T t)
            {
                // add returns false for a repeat, so the first sighting gives false and later
                // equal values give true.
                return !previouslyReturned.add(t);
            }
        };
    }

    public static Predicate<? super Pattern> patternMatches(final String catNo)
    {
        return new Predicate<Pattern>()
        {
            public boolean apply(Pattern pattern)
            {
                // matches() needs the whole string to match, not just a substring.
                return pattern.matcher(catNo).matches();
            }
        };
    }


    /**
     * Creates a predicate that applies the test predicate only when the when predicate is true,
     * and is true otherwise.
     */
    public static <T> Predicate<T> when(final Predicate<T> when, final Predicate<T> test)
    {

        return new Predicate<T>()
        {
            public boolean apply(T t)
            {
                if (when.apply(t))
                {
                    return test.apply(t);
                } else
                {
                    // When the condition fails, test is never evaluated.
                    return true;
                }
            }

            public String toString()
            {
                return "when " + when.toString() + ", then: " + test.toString();
            }
        };
    }

}
