/*
 * Stand-in for the OneMusicAPI client library (com.onemusicapi): the releases of API version 20140925.
 */
package com.onemusicapi.common.v20140925

case class Release(title: Option[String], artist: Option[String], genre: Option[java.util.List[String]], year: Option[String],
                   score: Double, images: Option[List[Image]], media: List[Medium])

case class Image(url: String, width: Int, height: Int)

case class Medium(position: Option[String], totalDiscs: Option[String], tracks: List[Track])

/** The track of the query that a found track matched */
case class TrackMatch(mediumNumber: Option[String], trackNumber: Option[String])

case class Track(title: Option[String], artist: Option[String], number: Option[String], `match`: Option[TrackMatch])
