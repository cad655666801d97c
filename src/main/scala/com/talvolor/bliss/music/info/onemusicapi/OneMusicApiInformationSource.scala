/*
 * Registers OneMusicAPI as a read-only album information source with order 25 and tag retrieval
 * enabled.
 */
package com.talvolor.bliss.music.info.onemusicapi

import com.talvolor.bliss.music.info._
import aQute.bnd.annotation.component.Component
import com.talvolor.apache.commons.httpclient.HttpClientConfiguration

@Component(properties = Array[String]("order:Integer=25", "getTags:Boolean=true"))
class OneMusicApiInformationSource extends InformationSource {

  override def retrieve(query: InfoQuery[ReleaseDescription, AlbumInfo], httpConfig: HttpClientConfiguration) = query.execute(new QuerySource[AlbumInfo] {
    // The query description is cast to ReleaseDescription, so any other description type fails
    // with ClassCastException.
    def select[R](query: InfoQuery[R, _ <: AlbumInfo]) = new OneMusicApiAlbumSelectSet(query.getQueryDesc.asInstanceOf[ReleaseDescription], httpConfig)
  })

  override def update(album: AlbumInfo) {
    throw new UnsupportedOperationException("Updating OneMusicAPI is not supported")
  }

}
