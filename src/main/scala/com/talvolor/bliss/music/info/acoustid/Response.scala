/*
 * Nested data types model an AcoustID lookup response: a lookup holds a status and fingerprint
 * results, each with scored matches pointing to release groups and releases, which nest mediums,
 * tracks and artists. Each type has a no-argument constructor setting strings to null, numbers to
 * zero and arrays to empty.
 */
package com.talvolor.bliss.music.info.acoustid

object Response {

    case class AcoustidLookup(status: String,
                              fingerprints: Array[AcoustidFingerprintResult]) {
        def this() = this(null, Array())
    }

    case class AcoustidFingerprintResult(index: String,
                                         results: Array[AcoustidLookupResult]) {
        def this() = this(null, Array())
    }

    case class AcoustidLookupResult(score: Double,
                                    id: String,
                                    releasegroups: Array[ReleaseGroup],
                                    releases: Array[Release]) {
        def this() = this(0d, null, Array(), Array())
    }

    /**
     * Unlike its siblings this is a plain class, so equality is by reference and toString is not
     * generated.
     */
    class ReleaseGroup(val id: String) {
        def this() = this(null)
    }

    case class Release (id: String,
                        country: String,
                        track_count: Int,
                        title: String,
                        mediums: Array[Medium],
                        artists: Array[Artist]) {
        def this() = this(null, null, 0, null, Array(), Array())
    }

    case class Medium(position: Int,
                      tracks: Array[Track],
                      track_count: Int) {
        def this() = this(0, Array(), 0)

        /**
         * Joins the position with each track's own toString, so position 1 with tracks 3-Intro and
         * 4-Outro gives 1-3-Intro,4-Outro.
         */
        override def toString: String = position + "-" + tracks.mkString(",")
    }

    case class Track(position: Int,
                     title: String,
                     artists: Array[Artist]) {
        def this() = this(0, null, Array())

        override def toString: String = position + "-" + title
    }

    case class Artist(id: String,
                      name: String) {
        def this() = this(null, null)
    }

}
