/*
 * Serialisation proxy for GroupedTagTypeAssessmentPart: it passes the parts to the generic grouped
 * proxy, and readResolve rebuilds the tag type group from those same parts when read back.
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import com.talvolor.bliss.music.conceptual.model._
import com.talvolor.bliss.music.conceptual.model.GroupedAssessmentPart.GroupedAssessmentSerialisationProxy

import scala.collection.JavaConversions._

class GroupedTagTypeComplianceAssessmentPartSerialisationProxy(parts : Iterable[ComplianceAssessmentPart]) extends GroupedAssessmentSerialisationProxy[ComplianceAssessmentPart](asJavaCollection(parts)) {
  private def readResolve: AnyRef = {
    new GroupedTagTypeAssessmentPart(parts)
  }
}
