/*
 * Stand-in for the OneMusicAPI client library (com.onemusicapi): runs a release query over HTTP.
 */
package com.onemusicapi

import java.io.{IOException, OutputStreamWriter}
import java.net.{HttpURLConnection, URL, URLEncoder}

import com.onemusicapi.common.v20140925._
import net.liftweb.json._
import org.apache.commons.io.IOUtils
import org.apache.log4j.Logger

import scala.collection.JavaConverters._

object ReleaseQuery {
  val Log = Logger.getLogger(classOf[ReleaseQuery])

  def apply(params: TagQueryParams): ReleaseQuery = new ReleaseQuery(
    common(params.apiKey, params.images.toList, params.maxCount, params.certainty, params.minWidth, params.minHeight, params.maxWidth, params.maxHeight) ++
      List("title" -> params.title, "artist" -> params.artist) ++
      params.trackTags.map(t => trackKey(t.discNumber, t.trackNumber) + ".name" -> t.name))

  def apply(params: FingerprintQueryParams): ReleaseQuery = new ReleaseQuery(
    common(params.userKey, params.includes, params.maxCount, params.certainty, params.minWidth, params.minHeight, params.maxWidth, params.maxHeight) ++
      params.tracks.flatMap(t => List(trackKey(t.discNumber, t.trackNumber) + ".duration" -> t.duration,
        trackKey(t.discNumber, t.trackNumber) + ".fingerprint" -> t.fingerprint)))

  private def trackKey(disc: Option[String], track: String) = "track" + disc.map("." + _).getOrElse("") + "." + track

  private def common(key: String, includes: List[Include], maxCount: Option[Int], certainty: Option[Double],
                     minWidth: Option[Int], minHeight: Option[Int], maxWidth: Option[Int], maxHeight: Option[Int]): List[(String, String)] =
    List("user_key" -> key) ++
      (if (includes.nonEmpty) List("inc" -> includes.map(_.param).mkString(",")) else Nil) ++
      maxCount.map("maxResultCount" -> _.toString) ++
      certainty.map("minCertainty" -> _.toString) ++
      minWidth.map("minImageWidth" -> _.toString) ++
      minHeight.map("minImageHeight" -> _.toString) ++
      maxWidth.map("maxImageWidth" -> _.toString) ++
      maxHeight.map("maxImageHeight" -> _.toString)

  private def str(v: JValue): Option[String] = v match {
    case JString(s) => Some(s)
    case JInt(i) => Some(i.toString)
    case JDouble(d) => Some(d.toString)
    case _ => None
  }

  private def num(v: JValue): Option[Double] = v match {
    case JInt(i) => Some(i.toDouble)
    case JDouble(d) => Some(d)
    case JString(s) => scala.util.Try(s.toDouble).toOption
    case _ => None
  }

  private def arr(v: JValue): Option[List[JValue]] = v match {
    case JArray(a) => Some(a)
    case _ => None
  }

  private[onemusicapi] def toRelease(r: JValue): Release = Release(
    str(r \ "title"),
    str(r \ "artist"),
    arr(r \ "genres").map(_.flatMap(str).asJava),
    str(r \ "year"),
    num(r \ "score").getOrElse(0d),
    arr(r \ "images").map(_.map(i => Image(str(i \ "url").getOrElse(""), num(i \ "width").getOrElse(0d).toInt, num(i \ "height").getOrElse(0d).toInt))),
    arr(r \ "media").getOrElse(Nil).map(m => Medium(
      str(m \ "position"),
      str(m \ "totalDiscs"),
      arr(m \ "tracks").getOrElse(Nil).map(t => Track(
        str(t \ "title"),
        str(t \ "artist"),
        str(t \ "number"),
        (t \ "match") match {
          case o: JObject => Some(TrackMatch(str(o \ "mediumNumber"), str(o \ "trackNumber")))
          case _ => None
        }))))
  )
}

/**
 * A release query: POSTs its parameters, form-encoded, to the release endpoint and reads the JSON
 * array of releases it answers. A query that can't reach the service, or isn't answered an array,
 * throws its IOException, as the program's lookup expects; an HTTP error is logged and gives no releases.
 */
class ReleaseQuery(params: Seq[(String, String)]) {
  import ReleaseQuery._

  def execute: Seq[Release] = {
    val body = params.map(p => URLEncoder.encode(p._1, "UTF-8") + "=" + URLEncoder.encode(p._2, "UTF-8")).mkString("&")
    val conn = new URL(Endpoint.releaseEndpoint + "/").openConnection().asInstanceOf[HttpURLConnection]
    conn.setRequestMethod("POST")
    conn.setDoOutput(true)
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
    val out = new OutputStreamWriter(conn.getOutputStream, "UTF-8")
    try out.write(body) finally out.close()
    if (conn.getResponseCode != HttpURLConnection.HTTP_OK) {
      Log.error("OneMusicAPI query failed with HTTP " + conn.getResponseCode + ": " + body)
      Nil
    } else {
      val json = try IOUtils.toString(conn.getInputStream, "UTF-8") finally conn.getInputStream.close()
      parse(json) match {
        case JArray(releases) => releases.map(toRelease)
        case other => throw new IOException("Unexpected OneMusicAPI response: " + json)
      }
    }
  }
}
