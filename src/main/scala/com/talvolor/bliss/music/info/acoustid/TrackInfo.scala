/*
 * One track's duration and fingerprint, numbered within a batch lookup.
 */
package com.talvolor.bliss.music.info.acoustid

case class TrackInfo(duration: Int, fingerprint: String)
