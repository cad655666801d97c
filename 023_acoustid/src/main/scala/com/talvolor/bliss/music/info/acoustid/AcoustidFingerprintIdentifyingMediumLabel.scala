/*
 * Identifies a medium from AcoustID fingerprint lookups of a set of tracks. FingerprintResults
 * runs the lookup lazily and keeps, per fingerprint index, only releases that fit the input size
 * and position. It then narrows these to releases shared by every index and groups them by first
 * track. The label wraps this in one function-based query that picks each index's best-supported
 * track. It builds a single MediumInfo from the most frequent medium position and track count, or
 * nothing when either is missing.
 */
package com.talvolor.bliss.music.info.acoustid

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.talvolor.bliss.music.info.acoustid.Response.{Track, Release}
import com.talvolor.bliss.music.info.common._
import com.talvolor.bliss.music.info.{InfoQuery, MediumInfo, XmlHttpQuery}
import com.talvolor.bliss.music.info.XmlHttpQueryContext
import com.google.common.base.{Function, Supplier}
import org.apache.log4j.Logger

import scala.collection.JavaConversions._
import scala.collection.Seq
import scala.collection.mutable.{MultiMap, HashMap, Set}
import scala.math.abs

object AcoustidFingerprintIdentifyingMediumLabel {
  val LOG = Logger.getLogger(classOf[AcoustidFingerprintIdentifyingMediumLabel])
}

class AcoustidFingerprintIdentifyingMediumLabel(trackInfo: Iterable[TrackInfo])
  extends IdentifyingLabel[MediumInfo] {

  override def retrieve(query: InfoQuery[MediumInfo], httpConfig: HttpClientConfiguration): java.lang.Iterable[MediumInfo] = {
    query.execute(new UnfilteredQuerySource[MediumInfo, QueryContext](
      new Supplier[QueryContext] {
        def get() = new QueryContext()
      },
      httpConfig,
      new Function[QueryParams, java.util.List[_ <: XmlHttpQuery[QueryContext, MediumInfo]]] {
        def apply(qp: QueryParams): java.util.List[_ <: XmlHttpQuery[QueryContext, MediumInfo]] = {
          List(new FunctionBasedHttpQuery[MediumInfo](
            qp,
            new Function[QueryParams, java.lang.Iterable[MediumInfo]] {
              def apply(params: QueryParams): java.lang.Iterable[MediumInfo] = {
                val fpResults = new FingerprintResults(trackInfo)
                // for each input track, the track voted for by the most releases
                val topVoted = fpResults.fingerprintReleasesWithVotedTracks.values.map { mp =>
                  // Sorting ascending by release count and reversing puts the largest group first;
                  // an index whose map is empty yields None and is dropped by the filter.
                  mp.toSeq.sortBy(_._2.size).reverse.headOption
                }.filter(_.isDefined)

                asJavaIterable((fpResults.mostCommonPosn, fpResults.mostCommonTrackCount) match {
                  // Both modes exist only if some release survived the position filter; with no
                  // voted track the result is empty rather than a trackless medium.
                  case (Some(posn: Int), Some(tCount: Int)) if topVoted.nonEmpty =>
                    // The chosen tracks are sorted by position and parsed with a fixed score of
                    // 1.0.
                    val info = new AcoustidMediumParser()
                      .parse(new Response.Medium(posn, topVoted.map(_.get._1).toArray.sortBy(_.position), tCount), 1.0, params.props, params.httpConfig)
                    List(info)
                  case _ => List.empty
                })
              }
            }
          ))
        }
      }
    ))
  }

}

class QueryContext extends XmlHttpQueryContext {


}

class FingerprintResults(trackInfo: Iterable[TrackInfo]) {
  import Query._

  private lazy val fingerprintReleasesWithCorrectTrackPosition: Map[String, Array[Release]] = {
    call(trackInfo)
      .map(fingerprint => fingerprint.index -> fingerprint.results.flatMap(_.releases
      .filter(rel => {
      //try to weed out different releases based on electronic fingerprints only being
      //a recording fingerprint, not a release one
      val posns = rel.mediums.flatMap(_.tracks.map(_.position))
      // Example: with 10 input tracks, a release passes if some medium lists 8 to 12 tracks and
      // some track position, as text, equals the index, such as "3".
      rel.mediums.exists(medium => abs(medium.track_count - trackInfo.size) <= 2) && posns.map(_.toString).contains(fingerprint.index)
    })))
      .toMap
  }

  lazy val fingerprintReleasesWithVotedTracks: Map[String, Map[Track, Array[Release]]] = {

    // A release survives only if its id appears in every index's list, so one index with no
    // matches empties all lists; survivors are grouped by the first track of their first medium.
    fingerprintReleasesWithCorrectTrackPosition
      .mapValues(releases =>
        releases.filter(release => fingerprintReleasesWithCorrectTrackPosition.forall(_._2.exists(_.id.equals(release.id)))))
      .mapValues(_.groupBy(_.mediums.head.tracks.head))
  }

  /**
   * Flattening the map keeps duplicate mediums from releases listed under several indexes, and
   * each copy counts toward the modes below.
   */
  lazy val allMedia = fingerprintReleasesWithCorrectTrackPosition.flatMap {
    case (index, releases) =>
      releases.flatMap(_.mediums)
  }

  lazy val mostCommonPosn = allMedia.groupBy(_.position).toSeq.sortBy(_._2.size).reverse.headOption.map(_._1)
  lazy val mostCommonTrackCount = allMedia.groupBy(_.track_count).toSeq.sortBy(_._2.size).reverse.headOption.map(_._1)

  lazy val mostVotedReleases: Seq[(Release, Int)] = {
    def buildMultimap(iterable: Iterable[Map[Track, Array[Release]]]): scala.collection.Map[String, Seq[Track]] = {
      val mm = new HashMap[String, Set[Track]] with MultiMap[String, Track]
      iterable.flatten.foreach { case (track, releases) => releases.foreach(mm.addBinding(_.id, track)) }
      //but we want our tracks unique also
      mm.mapValues(_.foldLeft(Seq[Track]())((uniqueList, thisTrack) => {
        // Keeps one track per position; the fold prepends, so the result is in reverse order of
        // first appearance.
        if (!uniqueList.exists(_.position == thisTrack.position)) {
          thisTrack +: uniqueList
        } else uniqueList
      }))

    }

    val matchedTrackToRelease = fingerprintReleasesWithVotedTracks.values
    val releaseToTracks = buildMultimap(matchedTrackToRelease)
    val releaseById = matchedTrackToRelease
      .flatMap(_.values).flatten
      .groupBy(_.id)

    // A release's votes are how often its id appears across all indexes and track groups.
    val orderedByVotes = releaseById.mapValues(_.size).toSeq.sortBy(_._2).reverse

    // Only releases tied for the top vote count are kept, each represented by its first copy.
    orderedByVotes.map {
      tuple => (releaseById.get(tuple._1).get.head, tuple._2)
    }
      .takeWhile(_._2 == orderedByVotes.head._2)
      .map { case (release, votes) =>

      // Every medium gets the same deduplicated track list for this release, keeping its own
      // position and track count.
      val modifiedMediums = release.mediums.map { medium =>
        val tracks = releaseToTracks.find(_._1.equals(release.id)).map(_._2).getOrElse(List.empty)
        new Response.Medium(medium.position, tracks.toArray, medium.track_count)
      }

      (new Response.Release(release.id, release.country, release.track_count, release.title, modifiedMediums, release.artists), votes)
    }
  }

}
