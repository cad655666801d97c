/*
 * Fingerprints the first storage node of each given track, sends the successful fingerprints and
 * their durations to OneMusicApi as one fingerprint query, and parses each returned release into
 * album info. The map from track keys to fingerprints is built lazily, once per execute call, and
 * is used twice: it supplies the request's track parameters and later maps matched track numbers
 * back to source identifiers for the parser. A query is sent only when at least one track has an
 * existing storage node and at least three tracks were fingerprinted successfully; otherwise the
 * result is empty. Replacing parameters and asking for the method both throw.
 */
package com.talvolor.bliss.music.info.onemusicapi

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.talvolor.bliss.model.{Album, Track}
import com.talvolor.bliss.music.info._
import com.talvolor.bliss.music.info.common.PropertyKeys
import com.talvolor.bliss.platform.storage.StorageNode
import com.talvolor.bliss.policy.tag.auto.{AudioFingerprint, Success}
import com.talvolor.scala.ScalaOption
import com.onemusicapi.Include.{Images, TrackMatches}
import com.onemusicapi._
import com.onemusicapi.common.v20140925.Release
import org.apache.log4j.Logger

import scala.collection.JavaConverters._

object FingerprintBasedQuery {
  val Log = Logger.getLogger(this.getClass)
}

/**
  * Query OneMusicApi using audio fingerprints and track durations.
  */
case class FingerprintBasedQuery(album: Option[Album], tracks: Iterable[Track], params: QueryParams, theHttpConfig: HttpClientConfiguration, fingerprinter: (StorageNode) => Option[AudioFingerprint[StorageNode]]) extends BaseQuery[OneMusicApiQueryContext, AlbumInfo](params, theHttpConfig) {

  import FingerprintBasedQuery.Log

  override def execute(context: OneMusicApiQueryContext): java.lang.Iterable[AlbumInfo] = {

    def fingerprint(track: Track): Option[AudioFingerprint[StorageNode]] = {
      // Only the first storage node is fingerprinted, and a track with no nodes yields None.
      track.getStorageNodes.asScala.headOption.map(fingerprinter).getOrElse(None)
    }

    // Track number (or "unknown" plus position when the track has no number) to its fingerprint
    lazy val trackQuery = {
      // Numberless tracks are keyed by their one-based position, so a numberless third track gets
      // "unknown3". Tracks that share a number collapse into one entry because toMap keeps the
      // last one.
      tracks.zipWithIndex.map({ t =>
        val track = t._1
        val index = t._2
        ScalaOption.toScala(track.getTrackNumber) match {
          case Some(trackNum) => (trackNum.toString, fingerprint(track))
          case None => (s"unknown${index + 1}", fingerprint(track))
        }
      }).toMap
    }

    def queryParams(constraints: Constraints) = {
      val userKey = com.talvolor.bliss.music.info.onemusicapi.userKey
      val qp = trackQuery
        .map(tq => tq.copy(_2 = tq._2.map(_.result)))
        .filter(_._2.exists(_.isInstanceOf[Success]))
        .map(tq => {
          // The filter above keeps only Success results, so this get and the single-case match
          // cannot fail.
          tq._2.get match {
            case Success(duration, fingerprint) => {
              new TrackFingerprintParams(album.map(com.talvolor.bliss.music.info.onemusicapi.discNumberForParams).getOrElse(None), tq._1, duration, fingerprint)
            }
          }
        })
      val includes = List(TrackMatches) ++ {
        // Images are requested only when cover art is among the requested properties.
        if (getProps.find(_.getPropertyKey.equals(PropertyKeys.COVER_ART)).isDefined)
          Some(Images)
        else
          None
      }
      val maxCount = ScalaOption.toScala(getQueryParams.getMaxCount).map(count => count: Int)
      val certainty = Some(getQueryParams.getCertainty.getValue)

      new FingerprintQueryParams(userKey, includes, maxCount, certainty, constraints.minWidth, constraints.minHeight, constraints.maxWidth, constraints.maxHeight, qp)
    }

    val constraints: Constraints = getConstraints(getProps)
    val extantSns = tracks.map(_.getStorageNodes.asScala.headOption).filter(_.isDefined).map(_.get).filter(_.exists()).toList
    val fqp = queryParams(constraints)
    // With only two successfully fingerprinted tracks, no request is sent and the result is empty.
    if (extantSns.nonEmpty && (fqp.tracks.size >= 3)) {
      ReleaseQuery(fqp).execute.map((release: Release) => {
        val parser = new OneMusicApiAlbumInfoParser({ trackNumMatch =>
          // A matched track number that is missing from trackQuery, or that has no fingerprint,
          // becomes "unknown".
          trackQuery(trackNumMatch).map(_.source.getIdentifer.toString).getOrElse("unknown")
        })
        parser.parse(release, 1.0d, getAllProps, httpConfig)
      }).asJava
    } else {
      if (extantSns.isEmpty)
        Log.info("Non-existent nodes: " + tracks.map(_.getStorageNodes).mkString(","))
      Iterable.empty[AlbumInfo].asJava
    }
  }

  override def withParams(params: QueryParams) = throw new UnsupportedOperationException()

  override def getMethod() = throw new UnsupportedOperationException()
}
