/*
 * Serves album cover images through Lift's dispatch table on two GET routes. The thumbnail route
 * looks an album up by artist and album name and streams the cover art it points to, falling back
 * to a bundled blank CD cover. The thumbnailProxy route fetches a remote image named by the "url"
 * parameter, but only http(s) addresses already recorded in proxiedUrls by proxied. Pages
 * therefore have to pass each address through proxied before the browser requests it. Remote
 * images go out with four-week cache headers, while art streamed with streamArt's defaults is
 * marked uncacheable.
 */
package com.talvolor.bliss.ui.snippet

import java.io.{FileNotFoundException, IOException}
import java.net.{MalformedURLException, URL}
import java.util.Locale

import com.talvolor.bliss.model.{Album, CoverArtLocation}
import com.talvolor.bliss.platform.util.HttpClientConfigurations.userAgentAndAcceptGzip
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocations.createCacheing
import com.talvolor.bliss.policy.coverart.lookup.common.ImmutableFrontCoverArtwork
import com.talvolor.bliss.ui.model.Compliancy.byArtistNameAndAlbumName
import com.talvolor.bliss.ui.model.Updater.currentVersion
import com.talvolor.bliss.ui.util.Loggable
import net.liftweb.http.{GetRequest, LiftRules, NotFoundResponse, Req, StreamingResponse}
import net.liftweb.common.{Box, Empty, Full}
import net.liftweb.http.LiftResponse
import net.liftweb.util.Helpers.urlDecode
import net.liftweb.util.TimeHelpers.{minutes, toInternetDate, weeks}

object ThumbnailDisplay extends Loggable {
  val path = "/thumbnail"

  def matcher: LiftRules.DispatchPF = {
    // Matches exactly three path segments, so a request for /thumbnail/A/B calls servImage("A",
    // "B").
    case Req("thumbnail" :: artistName :: albumName :: Nil, _, GetRequest) => () => servImage(artistName, albumName)

    /* Serves an image fetched from the "url" request parameter, so this acts as a proxy. */
    case req@Req("thumbnailProxy" :: Nil, _, GetRequest) => () => servImageByProxy(req)
  }

  def servImage(artistName: String, albumName: String): Box[LiftResponse] = {
    val activityBox = byArtistNameAndAlbumName(artistName, albumName)
    // A found album goes through openBox; an empty or failed lookup becomes a 404 response naming
    // the album and artist.
    val response = activityBox.map(openBox).openOr(Full(albumNotFoundResponse(albumName, artistName)))
    response
  }

  private def albumNotFoundResponse(albumName: String, artistName: String): NotFoundResponse = {
    logger.error(s"Album not found for $albumName by $artistName")
    NotFoundResponse(s"Album '$albumName' by $artistName could not be found")
  }

  private def artNotFoundResponse(album: Album): Box[StreamingResponse] = {
    logger.error(s"Art not found for $album")
    blankCdCover
  }

  private def artNotFoundInLocationResponse(coverArt: CoverArtLocation): Box[StreamingResponse] = {
    logger.error(s"Art not found at $coverArt")
    blankCdCover
  }

  /**
   * Any throwable raised while streaming the art is logged and replaced with the blank cover
   * response, so a broken location never fails the request itself.
   */
  private def streamBytesOrEmptyIfNull(coverArt: CoverArtLocation): Box[StreamingResponse] = {
    var coverArtStream = Option.empty[java.io.InputStream]
    try {
      streamArt(coverArt)
    } catch {
      case e: FileNotFoundException =>
        logger.error("Couldn't find file with album art", e)
        artNotFoundInLocationResponse(coverArt)
      case e: IOException =>
        logger.error("Couldn't open file to get album art", e)
        artNotFoundInLocationResponse(coverArt)
      case e: Throwable =>
        logger.error(e)
        artNotFoundInLocationResponse(coverArt)
    }
    finally {
      coverArtStream.foreach(_.close())
    }
  }

  /**
   * The bundled image's resource URL is streamed through streamResponse, so it gets the same
   * long-lived cache headers as proxied images without being checked against proxiedUrls.
   */
  def blankCdCover: Box[StreamingResponse] = streamResponse(LiftRules.getResource("/images/blank_cd_cover.png").openOr("").toString)

  def openBox(album: Album): Box[StreamingResponse] =
    // getCoverArt can return null, and that case is logged as missing art instead of being
    // streamed.
    if (album.getCoverArt != null)
      streamBytesOrEmptyIfNull(album.getCoverArt)
    else
      artNotFoundResponse(album)

  /**
   * Content-Type comes from the artwork's MIME type and Content-Length from the location's size;
   * caller headers are appended after them. The input stream is closed by the callback Lift runs
   * once sending finishes.
   */
  def streamArt(coverArt: CoverArtLocation,
                headers: List[(String, String)] = List[(String, String)]("Expires" -> "-1", "Cache-Control" -> "no-cache")
               ): Full[StreamingResponse] = {

    val artwork = ImmutableFrontCoverArtwork.fromCoverArtLocation(coverArt)
    val sizeBytes = coverArt.getSizeInBytes
    val input = coverArt.getInput
    Full(StreamingResponse(
      input,
      () => input.close,
      size = sizeBytes,
      headers = List("Content-Type" -> artwork.getMimeType, "Content-Length" -> sizeBytes.toString) ++ headers,
      cookies = Nil,
      code = 200
    ))
  }

  /* The addresses the pages hand to the proxy route, the only ones it fetches. */
  private val proxiedUrls = java.util.concurrent.ConcurrentHashMap.newKeySet[String]()

  /**
   * Records the address and returns it unchanged, so a page can wrap the value where it builds the
   * proxy link; a later proxy request must carry this exact string.
   */
  def proxied(urlString: String): String = { proxiedUrls.add(urlString); urlString }

  def servImageByProxy(r: Req): Box[LiftResponse] = {
    // Only the first "url" value is used, and a request without the parameter gets Empty.
    r.params.get("url").map(url => streamFromUrl(url.head)).getOrElse(Empty)
  }

  /**
   * The raw value is tried first, then its URL-decoded form, so a still-encoded address that
   * matches the set only after decoding is served. When neither is served, the blank cover is
   * used.
   */
  def streamFromUrl(urlString: String): Box[LiftResponse] = Full(
    streamRemoteResponse(urlString)
      .openOr(
        streamRemoteResponse(urlDecode(urlString))
          .openOr(blankCdCover.get)))

  private def streamRemoteResponse(urlString: String): Box[StreamingResponse] =
    // Both checks apply to the exact string, so a scheme the set happens to contain is still
    // refused unless it is http or https.
    if (isHttpUrl(urlString) && proxiedUrls.contains(urlString)) streamResponse(urlString) else Empty

  private def isHttpUrl(urlString: String): Boolean =
    try {
      // Lowercasing with Locale.ROOT lets "HTTPS" match regardless of the default locale's casing
      // rules.
      val scheme = new URL(urlString).getProtocol.toLowerCase(Locale.ROOT)
      scheme == "http" || scheme == "https"
    } catch {
      case _: MalformedURLException => false
    }

  /**
   * weeks(4) is in milliseconds, so max-age becomes 2419200 seconds. Last-Modified is set one
   * minute in the past, and any exception is logged and turned into Empty.
   */
  private def streamResponse(urlString: String): Box[StreamingResponse] = {
    try {
      val url = new URL(urlString)
      url.getHost
      streamArt(createCacheing(url, userAgentAndAcceptGzip(currentVersion)),
        List[(String, String)]
          ("Expires" -> toInternetDate(System.currentTimeMillis() + weeks(4)),
          "Cache-Control" -> s"max-age=${weeks(4) / 1000}",
          "Pragma" -> "cache",
          "Last-Modified" -> toInternetDate(System.currentTimeMillis - minutes(1))
        ))
    } catch {
      case e: Throwable =>
        logger.error(e)
        Empty
    }
  }
}
