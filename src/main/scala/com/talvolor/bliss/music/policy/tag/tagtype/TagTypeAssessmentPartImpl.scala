/*
 * Common base for single tag type results: it fixes the name to TagTypeAssessmentPart.NAME and the
 * summary to "Tag type", leaving compliance state and description to subclasses.
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import com.talvolor.bliss.music.conceptual.model.{ComplianceState, DefaultComplianceAssessmentPart}

class TagTypeAssessmentPartImpl(compliance: ComplianceState, desc: String) extends DefaultComplianceAssessmentPart(TagTypeAssessmentPart.NAME, compliance, desc) with TagTypeAssessmentPart {
  override def getSummary(): String = "Tag type"
}
