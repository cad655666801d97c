/*
 * Turns a OneMusicAPI Track into track info: title and number are read as optional values, a
 * single artist is wrapped in a one-element list, and the track's match data becomes a track query
 * with the track number passed through the mapper. The track's URL is the release endpoint.
 */
package com.talvolor.bliss.music.info.onemusicapi

import java.net.URL
import java.util

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.talvolor.bliss.music.info.common.{GenericTrackInfoParser, OptionalResultFunctionPostProcessor, PostProcessor}
import com.talvolor.bliss.music.info.{Property, PropertyKey, TrackInfo, TrackQuery}
import com.talvolor.scala.ScalaOption
import com.onemusicapi.Endpoint
import com.onemusicapi.common.v20140925.Track

import scala.collection.JavaConverters._
import scala.collection.mutable

class OneMusicApiTrackInfoParser(trackMatchNumMapper: String => String = identity) extends GenericTrackInfoParser[Track]{
	/**
	 * Every property yields an empty option when the matching Track field is absent; a track
	 * without match data gives no query correlation.
	 */
	override def createPropXPaths(score: Double, httpConfig: HttpClientConfiguration, props: Array[Property[_]]): util.Map[PropertyKey[_], PostProcessor[_, _, _, _]] = mutable.Map[PropertyKey[_], PostProcessor[_, _, _, _]](
			TrackInfo.TITLE -> OptionalResultFunctionPostProcessor.single((track: Track) => ScalaOption.forScala(track.title)),
			TrackInfo.ARTISTS -> OptionalResultFunctionPostProcessor.single((track: Track) => ScalaOption.forScala(track.artist.map(List(_)))),
			  TrackInfo.NUMBER -> OptionalResultFunctionPostProcessor.single((track: Track) => ScalaOption.forScala(track.number)),
			  TrackInfo.QUERY_CORRELATION -> OptionalResultFunctionPostProcessor.single((track: Track) => ScalaOption.forScala(track.`match`.map { trackMatch =>
				  (trackMatch.mediumNumber, trackMatch.trackNumber) match {
					  // Only the track number goes through the mapper; for example, with identity,
					  // medium 2 and track 5 give a query for track 5 on medium 2.
					  case (Some(mediumNum), Some(trackNum)) => TrackQuery.withTrackNumber(trackMatchNumMapper(trackNum)) andMedium mediumNum
					  case (None, Some(trackNum))            => TrackQuery.withTrackNumber(trackMatchNumMapper(trackNum))
					  // A match without a track number throws when this processor runs, failing
					  // the whole track parse.
					  case (_, _)                            => throw new UnsupportedOperationException("Unexpected track match: " + trackMatch)
				  }
			  }))
		).asJava

		// Every track resolves to the same endpoint URL.
		override def getUrl(track: Track): URL = new URL(Endpoint.releaseEndpoint)

}
