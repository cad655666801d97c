/*
 * Maps the three compliance states to icon paths under the given directory. get throws
 * NoSuchElementException for any state outside those keys.
 */
package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.music.conceptual.model.ComplianceState

class ComplianceIcons(val directory : String) {
  val map: Map[ComplianceState, String] = Map(
    ComplianceState.COMPLIANT -> s"/images/icojoy/onebit/$directory/tick.png"
    , ComplianceState.NONCOMPLIANT -> s"/images/icojoy/onebit/$directory/cross.png"
    , ComplianceState.UNKNOWN -> s"/images/icojoy/onebit/$directory/exclamation.png"
  )

  def get(state: ComplianceState) = map(state)
}
