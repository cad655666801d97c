/*
 * Wraps a collection of tag type assessment parts as one grouped compliance part, converting it to
 * a Java collection for the base class and naming the tag type policy as its source. Java
 * serialisation writes a proxy in its place through writeReplace, and the proxy's readResolve
 * rebuilds the case class from the same parts.
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import com.talvolor.bliss.music.conceptual.model.GroupedAssessmentPart.GroupedAssessmentSerialisationProxy
import scala.collection.JavaConversions._
import com.talvolor.bliss.music.policy.MusicPolicyName
import com.talvolor.bliss.music.policy.AggregatedFacadeComplianceAssessmentPart

/**
 * Captures results as a singular entity from the tag type analysis of various file formats
 */
case class AggregatedFacadeTagTypeComplianceAssessmentPart(parts: Iterable[TagTypeAssessmentPart]) extends AggregatedFacadeComplianceAssessmentPart[TagTypeAssessmentPart](asJavaCollection(parts)) {
  override def getSource(): MusicPolicyName = TagTypePolicy.POLICY_NAME

  override def getName(): String = "Tag type"

  // Serialised through a proxy
  private def writeReplace: Object = new AggregatedFacadeTagTypeComplianceAssessmentPartSerialisationProxy(parts)
}

/**
 * Holds only the parts, so a deserialised proxy yields a part equal to the one written.
 */
class AggregatedFacadeTagTypeComplianceAssessmentPartSerialisationProxy(parts: Iterable[TagTypeAssessmentPart]) extends GroupedAssessmentSerialisationProxy[TagTypeAssessmentPart](asJavaCollection(parts)) {
  private def readResolve: Object = new AggregatedFacadeTagTypeComplianceAssessmentPart(parts)
}
