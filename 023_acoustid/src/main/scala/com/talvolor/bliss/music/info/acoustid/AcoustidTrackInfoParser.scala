/*
 * Maps the title, artist and number properties of a track info onto fields of an AcoustID response
 * track, for use by the generic track parser. Title and number are always present.
 */
package com.talvolor.bliss.music.info.acoustid

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.google.common.base.Function
import scala.collection.JavaConversions._
import com.talvolor.util.Option
import com.talvolor.bliss.music.info.common.{GenericTrackInfoParser, PostProcessors, PostProcessor}
import Response.Track
import com.talvolor.bliss.music.info.{TrackInfo, PropertyKey}

protected class AcoustidTrackInfoParser extends GenericTrackInfoParser[Track] {
  override def createPropXPaths(score: Double,
                                 httpConfig: HttpClientConfiguration): java.util.Map[PropertyKey[_], PostProcessor[_, _, _, _]] = {
    mutableMapAsJavaMap(scala.collection.mutable.Map[PropertyKey[_], PostProcessor[_, _, _, _]](
      TrackInfo.TITLE -> PostProcessors.functionPostProcessorSingle(new Function[Track, String] {
        def apply(arg0: Track): String = arg0.title
      }),
      TrackInfo.ARTIST -> PostProcessors.optionalSingleResultPostProcessor({new Function[Track, Option[String]] {
        // A track with no artists gives an absent value rather than an empty string. Several
        // artists are joined with a bare comma, so artists A and B become "A,B".
        def apply(arg0: Track): Option[String] = arg0.artists.toList match {
          case Nil => Option.none()
          case list => Option.some(list.map(_.name).mkString(","))
        }
      }}),
      TrackInfo.NUMBER -> PostProcessors.functionPostProcessorSingle(new Function[Track, String] {
        // The numeric position is kept as text, so position 7 becomes "7".
        def apply(arg0: Track): String = arg0.position.toString
      })
    ))
  }
}
