/*
 * Album query supplier whose queries are MusicBrainzQueryUtils' accurate queries for the album.
 * doGetQueries passes on only the album and HTTP configuration, so props does not affect the
 * queries.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.XmlHttpQuery;

public class TagBasedDefiniteQuerySupplier extends DefaultMusicBrainzAlbumQuerySupplier<MusicBrainzQueryContext, AlbumInfo>
{
   TagBasedDefiniteQuerySupplier(Album album, Property<?>[] props, HttpClientConfiguration httpConfig)
   {
      super(album, props, httpConfig);
   }

   @Override
   protected Iterable<XmlHttpQuery<MusicBrainzQueryContext, AlbumInfo>> doGetQueries(Album album, Property<?>[] props, HttpClientConfiguration httpConfig)
   {
      return MusicBrainzQueryUtils.getAccurateQueries(album, httpConfig);
   }
}
