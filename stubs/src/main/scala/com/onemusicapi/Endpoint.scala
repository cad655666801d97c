/*
 * Stand-in for the OneMusicAPI client library (com.onemusicapi), which can't be had: only the
 * members that the program calls, talking HTTP to the service.
 */
package com.onemusicapi

import java.net.URL

/**
 * Where the OneMusicAPI service is. The base URL is the system property bliss.onemusicapi.endpoint
 * (read on every use), by default the local replacement server.
 */
object Endpoint {
  val EndpointProperty = "bliss.onemusicapi.endpoint"
  val DefaultEndpoint = "http://127.0.0.1:8711"
  val Version = "20140925"

  def base: String = System.getProperty(EndpointProperty, DefaultEndpoint).replaceAll("/+$", "")

  def releaseEndpoint: String = base + "/" + Version + "/release"

  def host: String = new URL(base).getHost

  def port: Option[Int] = Some(new URL(base).getPort).filter(_ >= 0)
}
