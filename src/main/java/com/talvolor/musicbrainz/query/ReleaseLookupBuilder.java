/*
 * Immutable builder for release lookups by MusicBrainz id. forMbid starts with no includes, and
 * each include method returns a copy with one more value. createLookup passes the id, plus the
 * includes when there are any, to MbIdReleaseLookupImpl.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class ReleaseLookupBuilder {

  private final String releaseId;
  private final Set<String> inc;

  private ReleaseLookupBuilder(String releaseId, Set<String> inc) {
    this.releaseId = releaseId;
    this.inc = inc;
  }

  public ReleaseLookupBuilder includeArtists() {
    // Chaining works by copying: includeArtists().includeRecordings() yields {"artists",
    // "recordings"}, and a repeated call adds nothing new.
    return new ReleaseLookupBuilder(releaseId, ImmutableSet
        .<String> builder().addAll(inc).add("artists").build());
  }

  public ReleaseLookupBuilder includeRecordings() {
    return new ReleaseLookupBuilder(releaseId, ImmutableSet
        .<String> builder().addAll(inc).add("recordings").build());
  }

  public ReleaseLookupBuilder includeReleaseGroups() {
    return new ReleaseLookupBuilder(releaseId, ImmutableSet
        .<String> builder().addAll(inc).add("release-groups").build());
  }

  public static ReleaseLookupBuilder forMbid(String releaseId) {
    return new ReleaseLookupBuilder(releaseId, ImmutableSet.<String> of());
  }

  public ReleaseLookup createLookup(HttpClientConfiguration httpConfig) {
    // The id is checked here, not in forMbid, so forMbid(null) fails only at this point.
    if (this.releaseId != null) {
      if (this.inc.isEmpty()) {
        return new MbIdReleaseLookupImpl(httpConfig, releaseId);
      } else {
        return new MbIdReleaseLookupImpl(httpConfig, releaseId, inc);
      }
    } else {
      throw new IllegalStateException("No identifier was set");
    }

  }

}
