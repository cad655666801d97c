/*
 * Models an always-compliant assessment part for a tag type, titled from the type string, and
 * swaps in a proxy whenever Java serialisation writes it.
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import com.talvolor.bliss.music.conceptual.model.ComplianceState
import com.talvolor.bliss.music.policy.tag.tagtype.ExistsTagTypeAssessmentPart.title

object ExistsTagTypeAssessmentPart{
  /**
   * For example, "Genre" gives "Genre exists".
   */
  def title(typeString:String): String = {
    typeString + " exists"
  }
}
case class ExistsTagTypeAssessmentPart(
                                        typeString:String
                                      )
  extends TagTypeAssessmentPartImpl(compliance = ComplianceState.COMPLIANT, title(typeString)){

  // Serialised through a proxy that only carries the type string
  private def writeReplace: Object = new ExistsTagTypeAssessmentPartSerialisationProxy(typeString)
}
