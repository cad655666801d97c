/*
 * Stand-in for the OneMusicAPI client library (com.onemusicapi): what a release query includes.
 */
package com.onemusicapi

sealed abstract class Include(val param: String)

object Include {
  case object Images extends Include("images")
  case object TrackMatches extends Include("trackmatches")
}
