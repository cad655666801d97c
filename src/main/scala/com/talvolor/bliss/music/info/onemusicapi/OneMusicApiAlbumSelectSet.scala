/*
 * Builds the OneMusicAPI lookups for one release and passes them to the shared XML select-set
 * logic in order: a tag-based query on the album title first, then a fingerprint query over the
 * tracks. Each private helper returns None when its input is lacking, and getQueries puts
 * NullQuery in that slot, so the sequence always has two entries.
 */
package com.talvolor.bliss.music.info.onemusicapi

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.talvolor.bliss.music.info._
import com.talvolor.bliss.policy.tag.auto.AudioFingerprint
import com.google.common.collect.Iterables
import org.apache.log4j.Logger
import com.talvolor.bliss.music.info.common.NullXmlHttpQuery
import collection.JavaConversions._
import com.talvolor.scala.ScalaOption.toScala

object OneMusicApiAlbumSelectSet {

  /**
   * Used in place of any lookup that cannot be built, so the tag query stays first and the
   * fingerprint query second.
   */
  val NullQuery: NullXmlHttpQuery[OneMusicApiQueryContext] = NullXmlHttpQuery.inContext()

  val Log = Logger.getLogger(this.getClass)

}

class OneMusicApiAlbumSelectSet(album: ReleaseDescription, httpConfig: HttpClientConfiguration)
  extends CompleteDataXmlAlbumSelectSet[OneMusicApiQueryContext](httpConfig) {

  import OneMusicApiAlbumSelectSet._

  /**
   * The JavaConversions implicit converts the Stream into the returned java.lang.Iterable.
   */
  override def getQueries[I](params: QueryParams, httpConfig: HttpClientConfiguration): java.lang.Iterable[_ <: XmlHttpQuery[OneMusicApiQueryContext, AlbumInfo]] = {
    // The stream tail is lazy, so the fingerprint query is only built when it is reached
    (tagBasedQuery(params, httpConfig) getOrElse NullQuery) #::
      ((fingerprintQuery(params, httpConfig) getOrElse NullQuery) #::
        Stream.empty[XmlHttpQuery[OneMusicApiQueryContext, AlbumInfo]])

  }

  private def tagBasedQuery(params: QueryParams, httpConfig: HttpClientConfiguration) =
    if (album.getAlbum.populated())
      Some(new TagBasedQuery(album.getAlbum.get(), params, httpConfig))
    else
      None

  private def fingerprintQuery(params: QueryParams, httpConfig: HttpClientConfiguration) =
    // Fingerprinting needs at least three tracks: a two-track release gets None and an info log
    // line.
    if (Iterables.size(album.getTracks) >= 3)
      Some(new FingerprintBasedQuery(
        toScala(album.getAlbum),
        album.getTracks,
        params,
        httpConfig,
        sn =>
          AudioFingerprint(sn)
      ))
    else {
      if (Log.isInfoEnabled)
        Log.info("Less than three tracks in " + album.toString)
      None
    }

  override def createEmptyQueryContext(): OneMusicApiQueryContext = new OneMusicApiQueryContext()

}
