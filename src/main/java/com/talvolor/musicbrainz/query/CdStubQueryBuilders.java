/*
 * Static entry point that wraps a disc ID in a new CdStubQueryBuilder, which rejects null.
 */
package com.talvolor.musicbrainz.query;

public class CdStubQueryBuilders {
    public static CdStubQueryBuilder forDiscId(String discId) {
        return new CdStubQueryBuilder(discId);
    }
}
