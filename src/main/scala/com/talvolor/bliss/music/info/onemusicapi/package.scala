/*
 * Helpers for OneMusicAPI queries: one gathers cover-art size limits from property constraints,
 * the other takes the disc number from an album's part-of-set text.
 */
package com.talvolor.bliss.music.info

import com.talvolor.scala.ScalaOption.toScala

package object onemusicapi {

  val userKey = "YOUR_ONEMUSICAPI_USER_KEY"

  def getConstraints(props: Array[Property[_]]) = {

    import collection.JavaConversions._

    val constraints = props.flatMap(_.getConstraints)

    // The visitor below fills these in, and when several constraints set the same bound, the last
    // one visited wins.
    var minWidthParams, minHeightParams, maxWidthParams, maxHeightParams: Option[Int] = None

    val resolutionConstraints = constraints.map {
      x =>
        x.accept(
          new UnimplPropertyConstraintsVisitor {

            import com.google.common.base.{ Optional => GOptional }

            override def coverArtResolutionConstraints(minWidth: GOptional[java.lang.Double], minHeight: GOptional[java.lang.Double], maxWidth: GOptional[java.lang.Double], maxHeight: GOptional[java.lang.Double]) {
              if (minWidth.isPresent)
                // Doubles are truncated, so 299.9 becomes 299.
                minWidthParams = Some(minWidth.get.toInt)
              if (minHeight.isPresent)
                minHeightParams = Some(minHeight.get.toInt)
              if (maxWidth.isPresent)
                maxWidthParams = Some(maxWidth.get.toInt)
              if (maxHeight.isPresent)
                maxHeightParams = Some(maxHeight.get.toInt)
            }
          }
        )
    }
    Constraints(
      minWidthParams,
      minHeightParams,
      maxWidthParams,
      maxHeightParams
    )
  }

  /**
   * Pattern matching needs the whole string to match: "3/12" and "3" both give disc "3", while
   * "disc 3" gives None.
   */
  val PartOfSet = """(\d+)/?(\d+)?""".r

  def discNumberForParams(album: com.talvolor.bliss.model.Album): Option[String] = {
    (toScala(album.getDiscNumber): Option[String]).map {
      _ match {
        case PartOfSet(discNum, _) if discNum != null => Some(discNum)
        case _ => None
      }
    }.getOrElse(None)
  }

}
