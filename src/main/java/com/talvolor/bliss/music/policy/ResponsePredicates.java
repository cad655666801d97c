/*
 * Guava predicates over Response for filtering by probability, executability, need for
 * confirmation, descriptor, title and description; several override toString so the predicate
 * prints a readable label.
 */
package com.talvolor.bliss.music.policy;

import com.google.common.base.Predicate;

import java.util.Collection;

public class ResponsePredicates {
	
	private ResponsePredicates() {
		
	}
	
    public static final Predicate<Response> CERTAIN = new Predicate<Response>() {
        @Override
        public boolean apply(Response response) {
            // Exact equality: 1.0 matches but 0.9999999 does not.
            return response.getProbability()==1.0;
        }

        @Override
        public String toString() {
            return "CERTAIN";
        }
    };

    public static final Predicate<Response> UNCERTAIN = new Predicate<Response>() {
                @Override
                public boolean apply(Response response) {
                    // Together with CERTAIN this splits probabilities at 1.0; a value above 1.0,
                    // or NaN, matches neither.
                    return response.getProbability()<1.0;
                }

                @Override
                public String toString() {
                    return "UNCERTAIN";
                }
    };
    
    public static final Predicate<Response> CAN_EXECUTE = new Predicate<Response>() {
        @Override
        public boolean apply(Response response) {
            return response.canExecute();
        }
    };
    
    public static final Predicate<Response> REQUIRES_CONFIRMATION = new Predicate<Response>() {
        @Override
        public boolean apply(Response input) {
            return input.requiresConfirmation();
        }
    };
    
    public static Predicate<Response> descriptorContainsOneOf(final Collection<String> descriptors) {
        return new Predicate<Response>() {
            @Override
            public boolean apply(Response response) {
                // Membership is decided by the collection's own contains, so a HashSet gives
                // hashed lookup and a List a linear scan.
                return descriptors.contains(response.getDescriptor());
            }
        };
    }

    public static Predicate<Response> descriptorEquals(final String expected) {
        return new Predicate<Response>() {
            @Override
            public boolean apply(Response response) {
                // Called on expected, so a null descriptor gives false, while expected must not be
                // null.
                return expected.equals(response.getDescriptor());
            }

            @Override
            public String toString() {
                return "descriptorEquals '" + expected + "'";
            }
        };
    }

    public static Predicate<Response> descriptorContains(final String expected) {
        return new Predicate<Response>() {
            @Override
            public boolean apply(Response response) {
                // The response's descriptor must be non-null, since contains is called on it; the
                // match is a case-sensitive substring search.
                return response.getDescriptor().contains(expected);
            }

            @Override
            public String toString() {
                return "descriptorContains(" + expected + ")";
            }
        };
    }

    public static Predicate<Response> titleContains(final String expected) {
        return new Predicate<Response>() {
            @Override
            public boolean apply(Response response) {
                // Same rule as descriptorContains, applied to the title.
                return response.getTitle().contains(expected);
            }

            @Override
            public String toString() {
                return "titleContains(" + expected + ")";
            }
        };
    }

    public static Predicate<Response> descriptionContains(final String expected) {
        return new Predicate<Response>() {
            @Override
            public boolean apply(Response response) {
                // Same rule as descriptorContains, applied to the description.
                return response.getDescription().contains(expected);
            }

            @Override
            public String toString() {
                return "descriptionContains(" + expected + ")";
            }
        };
    }


    public static final Predicate<Response> probabilityLessThan(final double d) {
        return new Predicate<Response>() {
            @Override
            public boolean apply(Response response) {
                // Strict comparison: probabilityLessThan(0.5) rejects a response at exactly 0.5
                // and accepts one at 0.49.
                return response.getProbability() < d;
            }

            @Override
            public String toString() {
                return "probability < " + d;
            }
        };
    }
}
