/*
 * Builds candidate album labels for a set of tracks from the releases their fingerprint results
 * vote for most. Each release first gets a MusicBrainz label keyed by its release id. Then each of
 * the release's artists gets labels from the providers that match an album description built from
 * the release title, that artist and the tracks of all its mediums. The MusicBrainz labels come
 * first in the combined list, and the list is cut to ten.
 */
package com.talvolor.bliss.music.info.acoustid

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import org.apache.log4j.Logger
import com.talvolor.bliss.music.info._
import common.{ReleaseDescriptions, ExpandableLabel}
import scala.collection.JavaConversions._
import com.talvolor.bliss.music.conceptual.model.{TrackImpl, ArtistImpl, MutableAlbum}
import com.talvolor.bliss.music.info.musicbrainz.MusicBrainzReleaseMbIdExpandingReleaseLabel

object AcoustidFingerprintExpandingReleaseLabel {
  val LOG: Logger = Logger.getLogger(classOf[AcoustidFingerprintExpandingReleaseLabel])
}

class AcoustidFingerprintExpandingReleaseLabel(releaseLabelProviders: LabelProviderLookup[AlbumInfo],
                                               trackInfo: Iterable[TrackInfo]) extends ExpandableLabel[AlbumInfo](releaseLabelProviders) {
  override def getExpandedLabels(httpConfig: HttpClientConfiguration): java.lang.Iterable[_ <: Label[AlbumInfo]] = {
    val fpResults = new FingerprintResults(trackInfo)
    // Each entry pairs a release with its vote count, but only the release is used below. The
    // order of this sequence therefore decides which labels fall inside the cap of ten.
    val mostVotedReleases = fpResults.mostVotedReleases.toSeq
    //Search by mbids first
    val labels = mostVotedReleases.map({
      case (release, _) => new MusicBrainzReleaseMbIdExpandingReleaseLabel(releaseLabelProviders, release.id)
    }) ++
    //Then search by track/artist information
    mostVotedReleases.flatMap({
      case (release, _) =>
      release.artists.flatMap(artist => {
        val releaseDesc = ReleaseDescriptions.justAlbum(
          new MutableAlbum(release.title, new ArtistImpl(artist.name), seqAsJavaList(
            release.mediums.flatMap(medium => {
              medium.tracks.map(track => {
                // Track numbers come from the fingerprint track's position, so position 3 gives
                // number 3 and raw number "3".
                new TrackImpl(track.title) {
                  override def getTrackNumber : com.talvolor.util.Option[Integer] = com.talvolor.util.Option.some(track.position)
                  override def getRawTrackNumber : com.talvolor.util.Option[String] = com.talvolor.util.Option.some(track.position.toString)
                }
              })
            }).toSeq), List.empty[CreditedPerson], List.empty[CreditedPerson]))

        // The description is used twice: once to look up matching providers, and again as the
        // input each of those providers turns into a label. One artist can therefore yield several
        // labels or none.
        releaseLabelProviders.forTags(releaseDesc).map(provider => {
          provider.forTags(releaseDesc)
        })
      })
    }).toSeq

    // Hard cap on the number of labels returned
    val labelsToReturn = labels.take(10)
    if(AcoustidFingerprintExpandingReleaseLabel.LOG.isDebugEnabled) {
      AcoustidFingerprintExpandingReleaseLabel.LOG.debug("Returning " + labelsToReturn)
    }
    seqAsJavaList(labelsToReturn)
  }
}
