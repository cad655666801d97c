/*
 * Immutable builder for release-group lookups by MusicBrainz id. forMbid starts with an empty
 * include set, and each include method returns a new builder with one value added. createLookup
 * passes the id and the include set to MbIdReleaseGroupLookupImpl.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class ReleaseGroupLookupBuilder {

  private final String releaseGroupId;
  private final Set<String> inc;

  private ReleaseGroupLookupBuilder(String releaseGroupId, Set<String> inc) {
    this.releaseGroupId = releaseGroupId;
    this.inc = inc;
  }

  public ReleaseGroupLookupBuilder includeTags() {
    // ImmutableSet drops duplicates, so calling includeTags twice still yields just {"tags"}.
    return new ReleaseGroupLookupBuilder(releaseGroupId, ImmutableSet
        .<String> builder().addAll(inc).add("tags").build());
  }

  public ReleaseGroupLookupBuilder includeUrlRels() {
    return new ReleaseGroupLookupBuilder(releaseGroupId, ImmutableSet
        .<String> builder().addAll(inc).add("url-rels").build());
  }

  public static ReleaseGroupLookupBuilder forMbid(String releaseGroupId) {
    return new ReleaseGroupLookupBuilder(releaseGroupId,
        ImmutableSet.<String> of());
  }

  public ReleaseGroupLookup createLookup(HttpClientConfiguration httpConfig) {
    // A null id is accepted by forMbid and rejected only when the lookup is created.
    if (this.releaseGroupId != null) {
      // With no includes, the two-argument constructor is used instead of passing an empty set.
      if (this.inc.isEmpty()) {
        return new MbIdReleaseGroupLookupImpl(httpConfig, releaseGroupId);
      } else {
        return new MbIdReleaseGroupLookupImpl(httpConfig, releaseGroupId,
            inc);
      }
    } else {
      throw new IllegalStateException("No identifier was set");
    }

  }

}
