/*
 * Turns a OneMusicAPI Medium into medium info. Total discs and position are read as optional
 * values, and tracks are parsed by creating one track parser per track, using a fixed property
 * list and passing on the same score, HTTP config and track-number mapper. The medium's URL is the
 * release endpoint.
 */
package com.talvolor.bliss.music.info.onemusicapi

import java.net.URL
import java.util

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.talvolor.bliss.music.info.common.{GenericMediumInfoParser, OptionalResultFunctionPostProcessor, PostProcessor, PostProcessors}
import com.talvolor.bliss.music.info.{MediumInfo, Properties, Property, PropertyKey, TrackInfo}
import com.talvolor.scala.ScalaOption
import com.onemusicapi.Endpoint
import com.onemusicapi.common.v20140925.Medium

import scala.collection.JavaConverters._
import scala.collection.mutable

class OneMusicApiMediumInfoParser(trackMatchNumMapper: String => String = identity) extends GenericMediumInfoParser[Medium]{

	/**
	 * Each track is parsed with these four properties; the props argument is not passed down.
	 */
	val DefaultTrackProps = List(
		Properties.noPostProcessing(TrackInfo.ARTISTS),
		Properties.noPostProcessing(TrackInfo.NUMBER),
		Properties.noPostProcessing(TrackInfo.QUERY_CORRELATION),
		Properties.noPostProcessing(TrackInfo.TITLE)
	)

	/**
	 * Discs and position give empty options when absent, whereas tracks use a multi-value
	 * processor, so a medium without tracks gives an empty list.
	 */
	override def createPropXPaths(score: Double, httpConfig: HttpClientConfiguration, props: Array[Property[_]]): util.Map[PropertyKey[_], PostProcessor[_, _, _, _]] = mutable.Map[PropertyKey[_], PostProcessor[_, _, _, _]](
		MediumInfo.TOTAL_DISCS -> OptionalResultFunctionPostProcessor.single((medium: Medium) => ScalaOption.forScala(medium.totalDiscs)),
		MediumInfo.POSITION -> OptionalResultFunctionPostProcessor.single((medium: Medium) => ScalaOption.forScala(medium.position)),
		MediumInfo.TRACKS -> PostProcessors.functionPostProcessorMulti((medium: Medium) =>
			medium.tracks.map(track => {
				// A new parser per track carries the mapper through to query-correlation building.
				new OneMusicApiTrackInfoParser(trackMatchNumMapper).parse(track, score, DefaultTrackProps.toArray, httpConfig)
			}).asJava)
	).asJava

	/**
	 * Matches the album parser, so media resolve to the release endpoint too.
	 */
	override def getUrl(medium: Medium): URL = new URL(Endpoint.releaseEndpoint)
}
