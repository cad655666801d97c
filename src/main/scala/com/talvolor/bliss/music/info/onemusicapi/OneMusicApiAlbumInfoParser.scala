/*
 * Turns a OneMusicAPI Release into album info by mapping each album property key to a
 * post-processor that reads one Release field, giving an empty option when the field is absent;
 * only the name falls back to an empty string. Media are parsed by creating a medium parser for
 * each medium, which in turn creates track parsers, so score, HTTP config and the track-number
 * mapper flow album to medium to track. Images become scored cover-art results. preCustomiseInfo
 * seeds the album info with the release endpoint URL and the release's own score.
 */
package com.talvolor.bliss.music.info.onemusicapi

import java.net.{URI, URL}
import java.util

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.talvolor.bliss.music.info.common.{GenericAlbumInfoParser, ImmutableAlbumInfo, ImmutableInfo, OptionalResultFunctionPostProcessor, PostProcessor, PostProcessors, PropertyKeys}
import com.talvolor.bliss.music.info.{AlbumInfo, MediumInfo, Properties, Property, PropertyKey}
import com.talvolor.bliss.policy.coverart.lookup.common.{CoverArtResultFactories, ImmutableImageInfo}
import com.talvolor.bliss.policy.coverart.lookup.onemusicapi.OneMusicApiImageCoverArtLocation
import com.talvolor.bliss.policy.coverart.lookup.{CoverArtResult, ImageInfo}
import com.talvolor.scala.ScalaOption
import com.talvolor.util.Option.{none, some}
import com.onemusicapi.Endpoint
import com.onemusicapi.common.v20140925.{Image, Medium, Release}

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * The mapper is never applied here; it is handed unchanged to every medium parser and from there
 * to each track parser, and identity leaves track numbers as received.
 */
class OneMusicApiAlbumInfoParser(trackMatchNumMapper: String => String = identity) extends GenericAlbumInfoParser[Release] {

	/**
	 * Media are always parsed with these four properties; the props argument of createPropXPaths
	 * is not passed down.
	 */
	val DefaultMediaProps = List(
		Properties.noPostProcessing(MediumInfo.POSITION),
		Properties.noPostProcessing(MediumInfo.TITLE),
		Properties.noPostProcessing(MediumInfo.TOTAL_DISCS),
		Properties.noPostProcessing(MediumInfo.TRACKS)
	)

	/**
	 * Each key gets its own extractor; the mutable Scala map is returned as a Java map view.
	 */
	override def createPropXPaths(score: Double, httpConfig: HttpClientConfiguration, props: Array[Property[_]]): util.Map[PropertyKey[_], PostProcessor[_, _, _, _]] = mutable.Map[PropertyKey[_], PostProcessor[_, _, _, _]](
		AlbumInfo.NAME -> PostProcessors.functionPostProcessorSingle((_: Release).title getOrElse ""),
		AlbumInfo.ARTIST_NAME -> OptionalResultFunctionPostProcessor.single((release: Release) => ScalaOption.forScala(release.artist)),
		AlbumInfo.GENRE -> OptionalResultFunctionPostProcessor.single((release: Release) => ScalaOption.forScala(release.genre)),
		AlbumInfo.YEAR -> OptionalResultFunctionPostProcessor.single((release: Release) => ScalaOption.forScala(release.year)),
		PropertyKeys.COVER_ART -> OptionalResultFunctionPostProcessor.single { (release: Release) =>
			// Cover art uses the release's own score rather than the score argument. A Release
			// with no images gives none, while an empty image list gives some of an empty
			// iterable.
			release.images map { images =>
				some(images.map(imageToCoverArtResult(release.score, httpConfig)).toIterable.asJava)
			} getOrElse none[java.lang.Iterable[CoverArtResult]]()
		},
		AlbumInfo.MEDIA -> OptionalResultFunctionPostProcessor.single((input: Release) => if (input.media.isEmpty) ScalaOption.forScala(None) else ScalaOption.forScala(Some(input.media.map { media =>
			// A fresh medium parser is built for each medium, all sharing the outer score and HTTP
			// config.
			new OneMusicApiMediumInfoParser(trackMatchNumMapper).parse(
				media,
				score,
				DefaultMediaProps.toArray,
				httpConfig)
		}.asJava)))
	).asJava

	/**
	 * Every release resolves to the same endpoint URL, whatever its content.
	 */
	override def getUrl(release: Release): URL = new URL(Endpoint.releaseEndpoint)

	/**
	 * Missing images yield an empty list, so callers need not handle an absent value.
	 */
	def releaseToCoverArtResult(httpConfig: HttpClientConfiguration)(input: Release): List[CoverArtResult] = {
		input.images
			.map(_.map(imageToCoverArtResult(input.score, httpConfig)))
			.getOrElse(List.empty)
	}

	/**
	 * Height and width are widened to Double, and the factory attaches the given score to the
	 * result.
	 */
	def imageToCoverArtResult(score: Double, httpConfig: HttpClientConfiguration)(image: Image): CoverArtResult = {
		val factory = CoverArtResultFactories scored score
		factory createCoverArtResult {
			// Images hosted by OneMusicAPI go through the cached location
			val imageInfo: ImageInfo = image.url match {
				// This is a substring test, so any URL containing that host text takes the cached
				// route; a null URL fails the String type pattern and falls to the plain remote
				// case.
				case url: String if url.contains("onemusicapi.com") =>
					ImmutableImageInfo.remote(OneMusicApiImageCoverArtLocation.cached(URI.create(url), httpConfig), image.height.toDouble, image.width.toDouble)
				case _ =>
					ImmutableImageInfo.remote(image.url, image.height.toDouble, image.width.toDouble, httpConfig)
			}

			imageInfo
		}
	}

	/**
	 * The incoming info is not consulted; the result carries only the endpoint URL and the release
	 * score.
	 */
	override def preCustomiseInfo(info: ImmutableInfo[AlbumInfo], release: Release): ImmutableAlbumInfo =
		new ImmutableAlbumInfo(getUrl(release), release.score)
}

object OneMusicApiAlbumInfoParser {
	/**
	 * Builds a parser whose mapper leaves track numbers unchanged.
	 */
	def apply() = new OneMusicApiAlbumInfoParser()
}
