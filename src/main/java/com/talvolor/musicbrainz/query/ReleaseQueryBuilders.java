/*
 * Static entry points for release queries, plus two XPath function resolvers. Both resolvers
 * register under EqualsToleratingDiscNumberArtifact.name. strictResolver binds that name to an
 * EqualsToleratingDiscNumberArtifact for the given album. The other binds it to
 * TrueXpathFunction.INSTANCE, so the same XPath can run with either.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.xml.SingleFunctionResolver;
import com.talvolor.xml.TrueXpathFunction;

public class ReleaseQueryBuilders {

  public static NameBasedReleaseQueryBuilder forAlbumName(String albumName) {
    return new NameBasedReleaseQueryBuilder(albumName, null, 10, true);
  }

  public static DiscIdReleaseQueryBuilder forDiscId(String discToc) {
    return new DiscIdReleaseQueryBuilder(discToc);
  }

  static final SingleFunctionResolver strictResolver(String albumName) {
    return new SingleFunctionResolver(EqualsToleratingDiscNumberArtifact.name, new EqualsToleratingDiscNumberArtifact(
        albumName));
  }

  static final SingleFunctionResolver allowAnyAlbumNameInReturnedResultsResolver() {
    return new SingleFunctionResolver(EqualsToleratingDiscNumberArtifact.name, TrueXpathFunction.INSTANCE);
  }

}
