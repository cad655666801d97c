/*
 * A noncompliant tag type result for an absent tag type, which also carries the responses that can
 * be offered for it.
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import java.util

import com.talvolor.bliss.music.conceptual.model.ComplianceState.NONCOMPLIANT
import com.talvolor.bliss.music.policy.{Response, ResponseBroker, ResponseHolders, ResponseHolder}

import scala.collection.JavaConversions._

case class MissingTagTypeAssessmentPart(typeString : String, responses: Seq[Response]) extends TagTypeAssessmentPartImpl(NONCOMPLIANT, typeString + " is missing") with TagTypeAssessmentPart {
  /**
   * Each stored response is wrapped with ResponseHolders.ofResponse in order and returned as a
   * Java list, so an empty Seq gives an empty list.
   */
  override def getResponses(broker: ResponseBroker) : java.lang.Iterable[ResponseHolder] = seqAsJavaList(responses.map(ResponseHolders.ofResponse(_)))

  // Serialised through a proxy
  private def writeReplace: AnyRef = {
    // The proxy keeps the responses as well as the type string, so they survive serialisation.
    new MissingTagTypeAssessmentPartSerialisationProxy(typeString, responses)
  }
}
