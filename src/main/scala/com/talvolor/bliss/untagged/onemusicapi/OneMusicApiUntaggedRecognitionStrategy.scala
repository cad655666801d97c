/*
 * Turns a folder of untagged files into one tagging suggestion by asking an information source
 * which releases its files belong to. configure must run before suggest, which reads the mapper
 * and progress monitor it stores. suggest folds the albums from candidates into a suggestion and
 * adds it to the mapper only when some album matched at least one file.
 */
package com.talvolor.bliss.untagged.onemusicapi

import java.net.{URI, URLEncoder}
import javax.inject.Inject

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.talvolor.bliss.client.Client
import com.talvolor.bliss.music.info._
import com.talvolor.bliss.music.info.common.ReleaseDescriptions
import com.talvolor.bliss.platform.model.WriteableProgressMonitor
import com.talvolor.bliss.platform.storage.{StorageNode, Tag}
import com.talvolor.bliss.platform.storage.model.CommonTags
import com.talvolor.bliss.untagged.{UntaggedFileSuggestion, UntaggedRecognitionStrategy, UntaggedStorageNodesParent, WriteableUntaggedSuggestionMapper}
import com.talvolor.bliss.untagged2.{UntaggedFileSuggestionBuilder, UntaggedSuggestionBuilder}
import com.talvolor.scala.ScalaOption.toScala
import org.apache.log4j.Logger

import scala.collection.JavaConverters._

object OneMusicApiUntaggedRecognitionStrategy {
  val Log = Logger.getLogger(classOf[OneMusicApiUntaggedRecognitionStrategy])

  /**
   * Only these five album properties are requested; value reads each back in candidates, and the
   * media also carry the tracks.
   */
  val Props: Array[Property[_]] = Array(
    Properties.noPostProcessing(AlbumInfo.NAME),
    Properties.noPostProcessing(AlbumInfo.ARTIST_NAME),
    Properties.noPostProcessing(AlbumInfo.YEAR),
    Properties.noPostProcessing(AlbumInfo.GENRE),
    Properties.noPostProcessing(AlbumInfo.MEDIA))
}

/**
 * Recognises a folder of untagged files by their audio fingerprints: the information source is
 * asked about the folder's files, and each release it finds becomes a candidate suggesting, for
 * each file that matched one of its tracks, the tags of that track.
 */
class OneMusicApiUntaggedRecognitionStrategy @Inject()(infoSource: InformationSource, httpConfig: HttpClientConfiguration)
  extends UntaggedRecognitionStrategy {

  import OneMusicApiUntaggedRecognitionStrategy._

  /**
   * Both stay null until configure sets them, so suggest fails on the null mapper if it is called
   * first.
   */
  private var mapper: WriteableUntaggedSuggestionMapper = _
  private var progressMonitor: WriteableProgressMonitor = _

  override def configure(mapper: WriteableUntaggedSuggestionMapper, client: Client, pm: WriteableProgressMonitor): Unit = {
    this.mapper = mapper
    this.progressMonitor = pm
  }

  override def suggest(nodes: StorageNode*): Unit = {
    val parent = UntaggedStorageNodesParent.create(nodes.asJava).parent
    // Every node that any suggestion for the same parent already names; when all given nodes are
    // among them, the folder is not queried again.
    val alreadySuggested = mapper.suggestions(parent).asScala.flatMap(_.getUntaggedNodes.asScala).toSet
    if (nodes.forall(alreadySuggested.contains)) {
      if (Log.isDebugEnabled) Log.debug("Already fingerprinted " + parent)
    } else {
      val msg = "Fingerprinting files in " + parent
      // One unit is announced here and reported in the finally block, so the monitor is balanced
      // even when the lookup throws; the exception still propagates.
      progressMonitor.willWork(1, msg)
      try {
        val suggestion = candidates(nodes).foldLeft(UntaggedSuggestionBuilder.create()) { (builder, candidate) =>
          builder.addCandidate(candidate._1, candidate._2, candidate._3, candidate._4.asJava)
        }.build()
        if (suggestion.getCandidates.asScala.isEmpty) {
          Log.info("Couldn't find any information for " + parent)
        } else {
          mapper.add(suggestion)
        }
      } finally {
        progressMonitor.worked(1, msg)
      }
    }
  }

  private def candidates(nodes: Seq[StorageNode]) = {
    val query = AlbumQuery.create()
      .releaseDescription(ReleaseDescriptions.forStorageNodes(nodes.asJava))
      .certainty(QueryCertainties.maybe(0.5))
      .include(Props)
      .results(10)
    // A track's correlation names its file by the node identifier's string, read through
    // getTrackNumber; a value matching no given node yields no file suggestion.
    val nodesById = nodes.map(n => n.getIdentifer.toString -> n).toMap
    ResultBatch.flatten(infoSource.retrieve(query, httpConfig)).iterator.asScala.toList.map { album =>
      val title = value(album, AlbumInfo.NAME).getOrElse("")
      // For artist The Aurora Ensemble and title Northern Lights the candidate is titled "The
      // Aurora Ensemble - Northern Lights" and its URI ends in
      // "The+Aurora+Ensemble%2FNorthern+Lights"; without an artist the encoded part starts with
      // %2F.
      val artist = value(album, AlbumInfo.ARTIST_NAME)
      // The album name is always included, as an empty string when absent; the artist fills both
      // ALBUM_ARTIST and ARTIST, and only the first genre is kept.
      val albumTags = List(
        Some(CommonTags.ALBUM_NAME -> title),
        artist.map(CommonTags.ALBUM_ARTIST -> _),
        artist.map(CommonTags.ARTIST -> _),
        value(album, AlbumInfo.YEAR).map(CommonTags.YEAR -> _),
        value(album, AlbumInfo.GENRE).flatMap(_.asScala.headOption).map(CommonTags.GENRE -> _)).flatten
      // Each matched track adds the album tags plus whichever of track name, number and disc
      // number the source gives; an album matching no file gets an empty list and is dropped.
      val fileSuggestions = for {
        medium <- value(album, AlbumInfo.MEDIA).map(_.asScala.toList).getOrElse(Nil)
        track <- value(medium, MediumInfo.TRACKS).map(_.asScala.toList).getOrElse(Nil)
        correlation <- value(track, TrackInfo.QUERY_CORRELATION)
        node <- nodesById.get(correlation.getTrackNumber)
      } yield fileSuggestion(node, albumTags ++ List(
        value(track, TrackInfo.TITLE).map(CommonTags.TRACK_NAME -> _),
        value(track, TrackInfo.NUMBER).map(CommonTags.TRACK_NUMBER -> _),
        value(medium, MediumInfo.POSITION).map(CommonTags.DISC_NUMBER -> _)).flatten)
      (artist.map(_ + " - ").getOrElse("") + title,
        URI.create("candidate:onemusicapi:" + URLEncoder.encode(artist.getOrElse("") + "/" + title, "UTF-8")),
        album.getData,
        fileSuggestions)
    }.filter(_._4.nonEmpty)
  }

  private def value[T](info: Info, key: PropertyKey[T]): Option[T] = toScala(info.getProperty(key))

  private def fileSuggestion(node: StorageNode, tags: List[(Tag, String)]): UntaggedFileSuggestion =
    tags.foldLeft(UntaggedFileSuggestionBuilder.forFile(node))((builder, tag) => builder.addTags(tag._1, tag._2)).build()
}
