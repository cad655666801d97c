/*
 * Limits web lookup to queries that name an album. When the query carries no album, lookupResults
 * returns an empty list without contacting any service. Otherwise it passes the album to the
 * abstract overload. The public method is final, so subclasses cannot bypass this check.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.AlbumQuery;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupException;
import com.google.common.collect.ImmutableList;

public abstract class DefaultTagOnlyWebLookupStrategy extends
    DefaultWebLookupStrategy
{

  @Override
  public final Iterable<CoverArtResult> lookupResults(AlbumQuery query,
      HttpClientConfiguration httpConfig) throws WebCoverArtLookupException
  {
    if (!query.album.getAlbum().populated())
    {
      return ImmutableList.of();
    }
    return lookupResults(query.album.getAlbum().get(), query, httpConfig);
  }

  /**
   * Called only with an album that is present, taken from query.album.
   */
  protected abstract Iterable<CoverArtResult> lookupResults(Album album,
      AlbumQuery query, HttpClientConfiguration httpConfig)
      throws WebCoverArtLookupException;

}
