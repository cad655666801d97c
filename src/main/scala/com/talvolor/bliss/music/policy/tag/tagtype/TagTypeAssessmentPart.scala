/*
 * Shared tag type naming: the NAME constant, and a trait that reports TagTypePolicy.POLICY_NAME as
 * the source of every part that mixes it in.
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import com.talvolor.bliss.music.policy.MusicPolicyName
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart

object TagTypeAssessmentPart {
  val NAME: String = "Tag type"
}

trait TagTypeAssessmentPart extends ComplianceAssessmentPart {
  override def getSource(): MusicPolicyName = TagTypePolicy.POLICY_NAME
}
