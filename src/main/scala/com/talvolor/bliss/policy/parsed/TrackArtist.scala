/*
 * Provides one fixed, shared label string, "Track artist", as a constant.
 */
package com.talvolor.bliss.policy.parsed

object TrackArtist {
  val NAME: String = "Track artist"
}
