/*
 * Builds a tag-based release query from an album's title, artist names and tracks, runs it, and
 * parses each returned release into album info. execute derives size constraints from the
 * properties, hands them to queryParams to assemble TagQueryParams, then maps the results.
 * withParams and getMethod always throw UnsupportedOperationException.
 */
package com.talvolor.bliss.music.info.onemusicapi

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.talvolor.bliss.model.{ Album, Artists }
import com.talvolor.bliss.music.info.{ AlbumInfo, BaseQuery, QueryParams }
import com.talvolor.scala.ScalaOption
import com.onemusicapi._
import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import com.talvolor.bliss.music.info.common.PropertyKeys

case class TagBasedQuery(album: Album, params: QueryParams, theHttpConfig: HttpClientConfiguration) extends BaseQuery[OneMusicApiQueryContext, AlbumInfo](params, theHttpConfig) {

  override def execute(context: OneMusicApiQueryContext): java.lang.Iterable[AlbumInfo] = {
    val constraints = getConstraints(getProps)
    // Each release is parsed with a fixed 1.0 and all properties; the mapped results are returned
    // as a Java Iterable.
    ReleaseQuery(queryParams(constraints)).execute.map(r => OneMusicApiAlbumInfoParser().parse(r, 1.0, getAllProps, httpConfig): AlbumInfo).asJava
  }

  private def queryParams(contraints: Constraints) = {
    val apiKey = userKey
    val title = album.getName
    val artist = Artists.artistIterableName(album.getArtists)

    // Tracks missing a number or a name are dropped, so a track numbered 3 with no name sends no
    // tag; every kept track shares the album's disc number.
    val trackTags = album.getTracks.
      filter { t => t.getTrackNumber.populated && t.getName.populated }.
      map { t => TrackTagParams(discNumberForParams(album), t.getTrackNumber.get.toString, t.getName.get) }

    // Images are requested only when some property has the COVER_ART key.
    val images = getProps.find(_.getPropertyKey == PropertyKeys.COVER_ART).isDefined match {
      case true => Some(Include.Images)
      case false => None
    }

    val (minWidth, minHeight, maxWidth, maxHeight) = (contraints.minWidth, contraints.minHeight, contraints.maxWidth, contraints.maxHeight)

    // An absent max count stays None, while certainty is always sent.
    val maxCount: Option[Int] = ScalaOption.toScala(getQueryParams.getMaxCount).map(_.intValue)
    val certainty : Option[Double] = Some(getQueryParams.getCertainty.getValue)

    TagQueryParams(apiKey, images, maxCount, certainty, minWidth, minHeight, maxWidth, maxHeight, title, artist, trackTags)
  }

  override def withParams(params: QueryParams): Nothing = throw new UnsupportedOperationException
  override def getMethod(): Nothing = throw new UnsupportedOperationException
}

/** Optional image size bounds for a query. */
case class Constraints(minWidth: Option[Int], minHeight: Option[Int], maxWidth: Option[Int], maxHeight: Option[Int])
