/*
 * Splits responses by getProbability: CERTAIN matches exactly 1, and UNCERTAIN matches anything
 * below 1. A probability above 1 matches neither, and the 0.75 that ConvertImageTypeResponse
 * reports falls under UNCERTAIN.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.music.policy.Response;
import com.google.common.base.Predicate;

public class ResponsePredicates {
    public static final com.google.common.base.Predicate<Response> CERTAIN = new Predicate<Response>() {
        @Override
        public boolean apply(Response response) {
            if (response.getProbability() == 1) {
                return true;
            }

            return false;
        }
    };

    public static final com.google.common.base.Predicate<Response> UNCERTAIN = new Predicate<Response>() {
        @Override
        public boolean apply(Response response) {
            if (response.getProbability() < 1) {
                return true;
            }

            return false;
        }
    };
}
