/*
 * Groups several tag type assessment parts under the name "Tag types", handing them to the generic
 * grouped part as a Java collection.
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import com.talvolor.bliss.music.conceptual.model._

import scala.collection.JavaConversions._

case class GroupedTagTypeAssessmentPart(parts : Iterable[ComplianceAssessmentPart]) extends GroupedAssessmentPart[ComplianceAssessmentPart](asJavaCollection(parts)) with TagTypeAssessmentPart {
  override def getName(): String = "Tag types"

  // Serialised through a proxy
  private def writeReplace: AnyRef = {
    // The grouped parts are turned back into a Scala Iterable so the proxy can rebuild this same
    // class when read.
    new GroupedTagTypeComplianceAssessmentPartSerialisationProxy(collectionAsScalaIterable(getGroupedAssessmentParts))
  }
}
