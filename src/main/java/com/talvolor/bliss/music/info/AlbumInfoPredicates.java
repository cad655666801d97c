/*
 * Makes Guava predicates that keep album infos having a value for a key, so
 * AlbumInfoFunctions.property can then read it without throwing.
 */
package com.talvolor.bliss.music.info;

import com.google.common.base.Predicate;

public class AlbumInfoPredicates {

    private AlbumInfoPredicates() {
    }

    public static Predicate<AlbumInfo> populated(final PropertyKey<?> key) {
        return new Predicate<AlbumInfo>() {
            public boolean apply(final AlbumInfo input) {
                return input.getProperty(key).populated();
            }
        };
    }
}
