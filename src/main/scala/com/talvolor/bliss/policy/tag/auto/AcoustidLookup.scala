/*
 * Fingerprints a batch of items with a supplied function, sends the successful fingerprints to
 * Acoustid as one throttled, batched POST, and maps the JSON reply back onto the items. forFiles
 * and forStorageNodes only choose a fingerprinter and delegate to forItems. forItems builds the
 * request through createPost, decodes the reply (gzipped or plain) with Gson into the classes at
 * the end, and drops releases whose ids are listed in ignoreIds. It then pairs each reply entry
 * with its item by position. Every input item gets a key in the returned map, with an empty list
 * when it was not fingerprinted or got no result. The throttler and HTTP client live on the object
 * and are shared by all calls.
 */
package com.talvolor.bliss.policy.tag.auto

import java.io.{File, InputStreamReader}
import java.util.concurrent.{Callable, ExecutionException}
import java.util.zip.GZIPInputStream

import com.talvolor.apache.commons.httpclient.{HttpClientConfiguration, MethodUtils}
import com.talvolor.bliss.platform.storage.StorageNode
import com.talvolor.util.{CallableThrottler, HttpClientBroker}
import com.google.common.base.Function
import com.google.gson.Gson
import org.apache.commons.httpclient.NameValuePair
import org.apache.commons.httpclient.methods.PostMethod
import org.apache.log4j.Logger

object AcoustidLookup {
    val LOG = Logger.getLogger(classOf[AcoustidLookup])
    val CLIENT_KEY = "YOUR_ACOUSTID_CLIENT_KEY"
    /**
     * Shared across all lookups; each batch request passes through it as a single Callable.
     */
    val throttler = CallableThrottler.nPerSecond(3)
    val httpClient = HttpClientBroker.multiThreadedClient

    def forFiles(httpConfig: HttpClientConfiguration, ignoreIds: Iterator[String], files: Iterable[File]): Map[File, List[AcoustidLookupResult]] = {
        forItems(httpConfig, ignoreIds, FileFingerprinter, files)
    }

    def forStorageNodes(httpConfig: HttpClientConfiguration, ignoreIds: Iterator[String], nodes: Iterable[StorageNode]): Map[StorageNode, List[AcoustidLookupResult]] = {
        forItems(httpConfig, ignoreIds, StorageNodeFingerprinter, nodes)
    }

    def forItems[T](httpConfig: HttpClientConfiguration, ignoreIds: Iterator[String], fingerprinter: Function[T, Option[AudioFingerprint[T]]], nodes: Iterable[T]): Map[T, List[AcoustidLookupResult]] = {
        // Runs the whole batch as one throttled call. It yields Nil for an empty batch, a non-200
        // status or an ExecutionException caught inside the call.
        def lookup[T](success: Iterable[Success]): List[AcoustidFingerprintResult] = {
            throttler.execute(new Callable[List[AcoustidFingerprintResult]] {
                override def call(): List[AcoustidFingerprintResult] = {
                    if (success.isEmpty) {
                        LOG.info("No fingerprints taken for " + nodes)
                        Nil
                    } else {
                        // The order of success fixes the 1-based numbering in the request, and the
                        // results are later matched back in that same order.
                        val post = createPost(httpConfig, success.toSeq)
                        var isReader: InputStreamReader = null
                        try {
                            if (LOG.isDebugEnabled) {
                                LOG.debug("Posting to " + MethodUtils.uriAndParamsAsString(post))
                            }
                            httpClient.executeMethod(post)
                            if (post.getStatusCode == 200) {
                                val is = post.getResponseBodyAsStream
                                val contentEncoding = post.getResponseHeader("Content-Encoding")
                                // A gzip Content-Encoding gets a GZIPInputStream wrapper. No
                                // header, or any other value, is read as-is.
                                isReader = {
                                    if (contentEncoding == null) {
                                        new InputStreamReader(is)
                                    }
                                        else if (contentEncoding.getValue == "gzip") {
                                            new InputStreamReader(new GZIPInputStream(is))
                                        }
                                        else {
                                            new InputStreamReader(is)
                                        }

                                }

                                // Gson fills these objects through the no-arg constructors below,
                                // so JSON keys must match the val names, such as releasegroups and
                                // track_count.
                                val lookupResults = new Gson().fromJson(isReader, classOf[AcoustidLookup])

                                // an iterator can only be searched once, so collect the ids first
                                val ignored = ignoreIds.toSet

                                // Rebuilds each result and keeps its score, id and release groups.
                                // Only releases whose id is in the ignored set are removed.
                                lookupResults.fingerprints.toList.map(fingerprintResult => {
                                    new AcoustidFingerprintResult(
                                        fingerprintResult.index,
                                        fingerprintResult.results.map(lookupResult => {
                                            new AcoustidLookupResult(
                                                lookupResult.score,
                                                lookupResult.id,
                                                lookupResult.releasegroups,
                                                lookupResult.releases.filter(r => !ignored.contains(r.id))
                                            )
                                        })
                                    )
                                })
                            }
                            else {
                                LOG.error("Acoustid returned " + post.getStatusCode + ": " + post.getResponseBodyAsString
                                  + " for " + MethodUtils.uriAndParamsAsString(post))
                                Nil
                            }

                        } catch {
                            case e: ExecutionException => {
                                LOG.error("Failed to query Acoustid: " + post, e)
                                Nil
                            }
                        } finally {
                            // Runs on every path, including error status and exceptions. The
                            // reader is closed and the connection is released back to the client.
                            if (isReader != null) {
                                isReader.close
                            }
                            post.releaseConnection
                        }

                    }
                }
            })
        }

        // Keeps only items whose fingerprinter returned Some with a Success result. Items that
        // return None or a non-Success result are never sent.
        val successfulFps = nodes.map(fingerprinter.apply(_)).filter(fp => fp.isDefined).map(_.get).filter(_.result.isInstanceOf[Success])

        val lookupResultsForSuccessfulFps = lookup(successfulFps.map(_.result.asInstanceOf[Success])).map(_.results)

        // Pairs items with reply entries by position, not by the index field. If three
        // fingerprints are sent and two entries come back, the third item keeps its empty list.
        val zipped = successfulFps.zip(lookupResultsForSuccessfulFps)

        // every node starts with no results; those that were looked up replace theirs
        val emptyMap = nodes.map(_ -> List.empty[AcoustidLookupResult]).toMap

        // The right-hand side of ++ replaces the empty entries. For nodes a, b and c where b had
        // no fingerprint, a and c get results and b maps to Nil.
        val combined: Map[T, List[AcoustidLookupResult]] =
            emptyMap ++ (zipped.map(tuple => tuple._1.source -> tuple._2.toList))

        val nodesToResult = combined.toMap

        nodesToResult
    }

    /**
     * Form body holds client, meta and batch, then duration.N and fingerprint.N numbered from 1.
     * For two fingerprints that gives batch=2, duration.1, fingerprint.1, duration.2 and
     * fingerprint.2. httpConfig is applied after the body is set.
     */
    private def createPost(httpConfig: HttpClientConfiguration, fingerprint: Seq[Success]): PostMethod = {
        val post = new PostMethod("http://api.acoustid.org/v2/lookup")
        post.setRequestBody(
            List(
                new NameValuePair("client", CLIENT_KEY),
                new NameValuePair("meta", "releases tracks compress"),
                new NameValuePair("batch", String.valueOf(fingerprint.length))
            ).++(
                fingerprint.zipWithIndex.flatMap(fpc => {
                    List(
                        new NameValuePair("duration." + (fpc._2 + 1), String.valueOf(fpc._1.duration)),
                        new NameValuePair("fingerprint." + (fpc._2 + 1), fpc._1.fingerprint)
                    )
                })
            ).toArray
        )
        httpConfig.configure(post)
        post
    }

}

/**
 * The classes below mirror the Acoustid JSON reply. Each no-arg constructor supplies null, zero or
 * empty-array defaults, which fields missing from the JSON keep.
 */
class AcoustidLookup(val status: String, val fingerprints: Array[AcoustidFingerprintResult]) {
    def this() = this(null, Array())
}

class AcoustidFingerprintResult(val index: String, val results: Array[AcoustidLookupResult]) {
    def this() = this(null, Array())
}

class AcoustidLookupResult(val score: Double, val id: String, val releasegroups: Array[ReleaseGroup], val releases: Array[Release]) {
    def this() = this(0, null, Array(), Array())
}

class ReleaseGroup(val id: String) {
    def this() = this(null)
}

class Release(val id: String, val country: String, val track_count: Int, val title: String, val mediums: Array[Medium]) {
    def this() = this(null, null, 0, null, Array())
}

class Medium(val position: Int, val tracks: Array[Track], val track_count: Int) {
    def this() = this(0, Array(), 0)
}

class Track(val position: Int, val title: String) {
    def this() = this(0, null)
}
