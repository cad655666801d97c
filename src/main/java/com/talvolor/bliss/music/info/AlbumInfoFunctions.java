/*
 * Makes Guava functions that read one typed property from an album info, so a collection of infos
 * can be transformed into property values.
 */
package com.talvolor.bliss.music.info;

import com.google.common.base.Function;

public class AlbumInfoFunctions {

    private AlbumInfoFunctions() {
    }

    /**
     * The function throws when the property is not populated.
     */
    public static <T> Function<AlbumInfo, T> property(final PropertyKey<T> key) {
        return new Function<AlbumInfo, T>() {
            public T apply(final AlbumInfo input) {
                return input.getProperty(key).get();
            }
        };
    }
}
