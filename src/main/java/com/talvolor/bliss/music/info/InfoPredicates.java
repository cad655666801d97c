/*
 * Makes Guava predicates that test an info by its score; for example, a predicate accepting 0.5 or
 * more keeps only those infos.
 */
package com.talvolor.bliss.music.info;

import com.google.common.base.Predicate;

public class InfoPredicates {

    private InfoPredicates() {
    }

    public static <R extends Info> Predicate<R> score(final Predicate<Double> scorePredicate) {
        return new Predicate<R>() {
            public boolean apply(final R input) {
                return scorePredicate.apply(input.getScore());
            }
        };
    }
}
