/*
 * Maps compliance progress to icon paths under the given directory. PENDING and NOT_STARTED share
 * the loader gif, and get throws NoSuchElementException for any unmapped value.
 */
package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.music.conceptual.model.ComplianceProgress

class ComplianceProgressIcons(directory : String) {
  val map: Map[ComplianceProgress, String] = Map(
    ComplianceProgress.COMPLETED -> s"/images/icojoy/onebit/$directory/tick.png"
    , ComplianceProgress.PENDING -> s"/images/icojoy/onebit/$directory/ajax-loader.gif"
    , ComplianceProgress.NOT_STARTED -> s"/images/icojoy/onebit/$directory/ajax-loader.gif"
  )

  def get(state: ComplianceProgress) = map(state)
}
