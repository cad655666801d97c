/*
 * Offers a shared Guava function that turns a file into a cover art location through
 * CoverArtLocations.createQuietly, for transforming collections of files.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.model.CoverArtLocation;
import com.google.common.base.Function;

import java.io.File;

public class CoverArtLocationFunctions {

    public static final Function<File, CoverArtLocation> FROM_FILE = new Function<File, CoverArtLocation>() {
        public CoverArtLocation apply(File file) {
            return CoverArtLocations.createQuietly(file);
        }
    };

    private CoverArtLocationFunctions() {
    }
}
