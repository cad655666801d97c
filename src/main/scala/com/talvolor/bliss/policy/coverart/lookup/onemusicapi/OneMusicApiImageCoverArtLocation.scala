/*
 * Points cover art image fetches at the OneMusicAPI endpoint: asUrl and openConnection both pass
 * the URL through mangleUrl, which keeps its protocol and path but swaps in the endpoint host and
 * port and appends the user key. Serialisation writes a proxy holding the URL and HTTP config, and
 * the proxy's readResolve rebuilds the location.
 */
package com.talvolor.bliss.policy.coverart.lookup.onemusicapi

import java.net.{URI, URLConnection, URL}
import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.talvolor.bliss.policy.coverart.lookup.common.{CachedCoverArtLocation, UriCoverArtLocation}

object OneMusicApiImageCoverArtLocation {
  /**
   * Wraps a newly built location in a CachedCoverArtLocation.
   */
  def cached(imageUrl: URI, theHttpConfig: HttpClientConfiguration) = new CachedCoverArtLocation(new OneMusicApiImageCoverArtLocation(imageUrl, theHttpConfig))
}

case class OneMusicApiImageCoverArtLocation(imageUrl: URI, theHttpConfig: HttpClientConfiguration) extends UriCoverArtLocation(imageUrl, theHttpConfig) {

  import com.onemusicapi._
  import com.talvolor.bliss.music.info.onemusicapi.userKey

  // Serialised through a proxy which rebuilds the location on deserialisation
  private def writeReplace = new OneMusicApiImageCoverArtLocationSerialisationProxy(url, httpConfig)

  override def asUrl(): URL = mangleUrl(imageUrl.toURL)

  override def openConnection(url: URL): URLConnection = mangleUrl(url).openConnection()

  // Redirects the request to the API endpoint and appends the user key
  private def mangleUrl(url: URL): URL = new URL(url.getProtocol, Endpoint.host, Endpoint.port.map(_.toInt).getOrElse(80), url.getFile + "?user_key=" + userKey)
}

case class OneMusicApiImageCoverArtLocationSerialisationProxy(imageUrl: URI, httpConfig: HttpClientConfiguration) {
  private def readResolve = new OneMusicApiImageCoverArtLocation(imageUrl, httpConfig)
}
