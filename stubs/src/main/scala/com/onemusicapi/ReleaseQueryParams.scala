/*
 * Stand-in for the OneMusicAPI client library (com.onemusicapi): the parameters of release queries.
 */
package com.onemusicapi

case class TrackTagParams(discNumber: Option[String], trackNumber: String, name: String)

case class TagQueryParams(apiKey: String, images: Option[Include], maxCount: Option[Int], certainty: Option[Double],
                          minWidth: Option[Int], minHeight: Option[Int], maxWidth: Option[Int], maxHeight: Option[Int],
                          title: String, artist: String, trackTags: Iterable[TrackTagParams])

case class TrackFingerprintParams(discNumber: Option[String], trackNumber: String, duration: String, fingerprint: String)

case class FingerprintQueryParams(userKey: String, includes: List[Include], maxCount: Option[Int], certainty: Option[Double],
                                  minWidth: Option[Int], minHeight: Option[Int], maxWidth: Option[Int], maxHeight: Option[Int],
                                  tracks: Iterable[TrackFingerprintParams])
