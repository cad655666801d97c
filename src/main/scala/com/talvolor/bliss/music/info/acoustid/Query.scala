/*
 * Looks up a batch of audio fingerprints with the AcoustID v2 lookup API. It POSTs a form body
 * built from each TrackInfo and decodes the JSON reply with Gson into fingerprint results. The
 * body is written first, and only reading the response runs inside the shared throttler and a
 * one-minute time limit. A non-200 status, timeout or exception is logged and turns into an empty
 * list, and the connection is released in every case.
 */
package com.talvolor.bliss.music.info.acoustid

import java.io.{IOException, InputStreamReader, OutputStream}
import java.net.{HttpURLConnection, URL}
import java.util.concurrent.{Callable, TimeUnit}
import java.util.zip.GZIPInputStream

import com.talvolor.util.{CallableThrottler, HttpURLConnectionUtils}
import com.google.common.util.concurrent.{SimpleTimeLimiter, UncheckedTimeoutException}
import com.google.gson.Gson
import org.apache.log4j.Logger

object Query {

  val LOG = Logger.getLogger(getClass)

  /**
   * Shared by every call, so the rate limit covers all lookups and not just one batch.
   */
  val throttler = CallableThrottler.nPerSecond(3)
  val timeLimiter = new SimpleTimeLimiter

  def call(trackInfo: Iterable[TrackInfo]): Iterable[Response.AcoustidFingerprintResult] = {

    val url = new URL("http://api.acoustid.org/v2/lookup")
    val conn = url.openConnection.asInstanceOf[HttpURLConnection]
    conn.setDoOutput(true)
    conn.setRequestMethod("POST")
    // Stays null until the stream opens, so the finally block closes only a stream that was
    // opened.
    var output: OutputStream = null
    val query = getQuery(trackInfo)
    if(LOG.isDebugEnabled)
      LOG.debug(url + "?" + query)

    try {
      output = conn.getOutputStream
      output.write(query.getBytes("UTF-8"))

      try {
        throttler.execute(new Callable[Iterable[Response.AcoustidFingerprintResult]] {
          override def call(): Iterable[Response.AcoustidFingerprintResult] = {
            timeLimiter.callWithTimeout(new Callable[Iterable[Response.AcoustidFingerprintResult]]() {
              override def call(): Iterable[Response.AcoustidFingerprintResult] = {
                // Blocks until the server answers, and this is the wait that the one-minute limit
                // bounds.
                val responseCode = conn.getResponseCode

                if (responseCode == 200) {
                  val is = conn.getInputStream
                  val contentEncoding = conn.getHeaderField("Content-Encoding")
                  // Only an exact "gzip" encoding is unzipped, and any other value is read as
                  // plain text.
                  val reader = if (contentEncoding == null) {
                    new InputStreamReader(is)
                  } else if (contentEncoding.equals( """gzip""")) {
                    new InputStreamReader(new GZIPInputStream(is))
                  } else {
                    new InputStreamReader(is)
                  }
                  val results = (new Gson).fromJson(reader, classOf[Response.AcoustidLookup]).fingerprints
                  if (LOG.isDebugEnabled())
                    LOG.debug((new Gson).toJson(results))
                  results
                } else {
                  LOG.error("Acoustid returned " + responseCode + ": " + HttpURLConnectionUtils.getErrorString(conn))
                  List.empty
                }
              }
            }, 1, TimeUnit.MINUTES, true)
          }
        })
      }
      catch {
          case e: UncheckedTimeoutException =>
            LOG.error("Timed out opening connection to " + url.toString, e)
            List.empty
          case e: IOException =>
            LOG.error("Failed to open connection to " + url.toString, e)
            List.empty
          case e: Exception =>
            LOG.error("Failed to open connection to " + url.toString, e)
            List.empty
      }
    }
    finally {
      if (output != null)
        try
          output.close
        catch {
          case e: IOException =>
            LOG.warn("Failed to close outputstream to " + url.toString)
        }

      // Runs even after a failed write or a timeout, so the connection is always released.
      conn.disconnect
    }
  }

  /**
   * Entries are numbered from 1, so two tracks give
   * batch=2&duration.1=..&fingerprint.1=..&duration.2=..&fingerprint.2=... An empty input ends at
   * batch=0 with no trailing "&".
   */
  private def getQuery(trackInfo: Iterable[TrackInfo]) = {
    "client=" + CLIENT_KEY + "&meta=releases tracks compress" + "&batch=" + trackInfo.size +
      (if(trackInfo.size > 0) "&" else "") +
    trackInfo.zipWithIndex.map {case(info,count) =>
        "duration." + (count + 1) + "=" + info.duration +
          "&fingerprint." + (count + 1) + "=" + info.fingerprint
    }.mkString("&")
  }

}
