/*
 * Makes query certainties from a minimum score, which CompleteDataXmlAlbumSelectSet compares with
 * >=; for example, maybe(0.8) keeps scores of 0.8 or more.
 */
package com.talvolor.bliss.music.info;

public class QueryCertainties {

    private QueryCertainties() {
    }

    public static QueryCertainty maybe(final double minimumScore) {
        return new QueryCertainty() {
            public double getValue() {
                return minimumScore;
            }

            @Override
            public String toString() {
                return "maybe(" + minimumScore + ")";
            }
        };
    }
}
