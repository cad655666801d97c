/*
 * Tells the generic medium parser how to read two medium properties, position and tracks, from an
 * AcoustID response medium. The tracks become track infos through a track parser that gets the
 * same score and HTTP configuration, with title, number and artist requested without
 * post-processing.
 */
package com.talvolor.bliss.music.info.acoustid

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.google.common.base.Function
import scala.collection.JavaConversions._
import java.lang.Iterable
import com.talvolor.util.Option
import com.talvolor.bliss.music.info.common.{PostProcessors, GenericMediumInfoParser}
import com.talvolor.bliss.music.info._
import com.talvolor.bliss.music.info.TrackInfo
import Response.Medium
import common.PostProcessor

protected class AcoustidMediumParser extends GenericMediumInfoParser[Medium] {
  override def createPropXPaths(score: Double, httpConfig: HttpClientConfiguration): java.util.Map[PropertyKey[_], PostProcessor[_, _, _, _]] = {
    mutableMapAsJavaMap(scala.collection.mutable.Map[PropertyKey[_], PostProcessor[_, _, _, _]](
      MediumInfo.POSITION -> PostProcessors.optionalSingleResultPostProcessor(new Function[Medium, Option[String]] {
        def apply(arg0: Medium): Option[String] = {
          // The position is always present, so a position of 2 becomes Some("2").
          Option.some(arg0.position.toString)
        }
      }),
      MediumInfo.TRACKS -> PostProcessors.functionPostProcessorMulti(new Function[Medium, Iterable[TrackInfo]] {
        def apply(arg0: Medium): Iterable[TrackInfo] = {
          // A new track parser is made for each track, and only these three track properties are
          // requested from it.
          seqAsJavaList(arg0.tracks.toSeq.map(track => new AcoustidTrackInfoParser().parse(track, score, Array[Property[_]](Properties.noPostProcessing(TrackInfo.TITLE),
          Properties.noPostProcessing(TrackInfo.NUMBER),
          Properties.noPostProcessing(TrackInfo.ARTIST)), httpConfig)
        ))
        }
      })
    ))
  }
}
