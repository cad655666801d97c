/*
 * Checks whether a storage node carries a property container whose type string matches a given tag
 * type, and returns an assessment part. AssessingTagTypeRule.assess scans the node's containers
 * and returns an exists part on a match. Otherwise it defers to the subclass's missing. Require
 * rules attach fix responses, uncertain for Manual and certain for Auto, while allow rules report
 * absence as compliant. All runs several rules against the same node and groups their results.
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import com.talvolor.bliss.platform.storage.StorageNode
import com.talvolor.bliss.music.policy.{Response, UpdatePropertyContainerResponse}
import scala.collection.JavaConversions._

/**
  * Assessment rule for a single tag type.
  */
trait TagTypeRule {
  /**
    * Assess the file and add any responses to be undertaken to satisfy the rule.
    */
  def assess(sn: StorageNode): TagTypeAssessmentPart
}

/**
  * The tag type is required, the other tag types will be assessed by other rules.
  */
abstract class RequireTagTypeRule(val ctType: String) extends AssessingTagTypeRule(ctType) {
  /**
   * The fix responses come from responseToFix, so Manual and Auto differ only in how certain the
   * container update is.
   */
  override def missing(sn: StorageNode) = MissingTagTypeAssessmentPart(ctType, responseToFix(sn))
  def responseToFix(sn: StorageNode): Seq[Response]
}

class RequireTagTypeRuleManual(override val ctType: String) extends RequireTagTypeRule(ctType) {
  /**
   * The response is marked uncertain and targets only this node.
   */
  override def responseToFix(sn: StorageNode) = List(UpdatePropertyContainerResponse.uncertain(ctType, List(sn)))
}

class RequireTagTypeRuleAuto(override val ctType: String) extends RequireTagTypeRule(ctType) {
  override def responseToFix(sn: StorageNode) =  List(UpdatePropertyContainerResponse.certain(ctType, List(sn)))
}

/**
  * The tag type is allowed; its absence is still compliant.
  */
class AllowTagTypeRule(val ctType: String) extends AssessingTagTypeRule(ctType) {
  /**
   * No responses are attached, so a missing allowed tag type yields nothing to act on.
   */
  override def missing(sn: StorageNode) = MissingButCompliantTagTypeAssessmentPart(ctType)
}

//ALLOW
case object AllowId3v24TagTypeRule extends AllowTagTypeRule("ID3v24")
case object AllowId3v23TagTypeRule extends AllowTagTypeRule("ID3v23")
case object AllowId3v22TagTypeRule extends AllowTagTypeRule("ID3v22")
case object AllowId3v1TagTypeRule extends AllowTagTypeRule("ID3v1")

//REQUIRE
case object RequireId3v24TagTypeRule extends RequireTagTypeRuleManual("ID3v24")
case object RequireId3v23TagTypeRule extends RequireTagTypeRuleManual("ID3v23")
case object RequireId3v22TagTypeRule extends RequireTagTypeRuleManual("ID3v22")
case object RequireId3v1TagTypeRule extends RequireTagTypeRuleManual("ID3v1")

//REQUIRE- automatic
case object RequireId3v24AutoTagTypeRule extends RequireTagTypeRuleAuto("ID3v24")
case object RequireId3v23AutoTagTypeRule extends RequireTagTypeRuleAuto("ID3v23")
case object RequireId3v22AutoTagTypeRule extends RequireTagTypeRuleAuto("ID3v22")
case object RequireId3v1AutoTagTypeRule extends RequireTagTypeRuleAuto("ID3v1")

case class All(rules: TagTypeRule*) extends TagTypeRule {

  /**
   * Results keep the order the rules were given in, and no rules give an empty group.
   */
  override def assess(sn: StorageNode): GroupedTagTypeAssessmentPart = {
    GroupedTagTypeAssessmentPart(rules.map(_.assess(sn)))
  }

}

abstract class AssessingTagTypeRule(ctType: String) extends TagTypeRule {

  def assess(sn: StorageNode): TagTypeAssessmentPart = {
    val propCts = sn.getPropertyContainers

    // The match is an exact string equality, so an "ID3v23" container does not satisfy an "ID3v24"
    // rule.
    if (propCts.exists(_.getContainerType.equals(ctType))) {
      exists
    } else {
      missing(sn)
    }
  }

  def exists = ExistsTagTypeAssessmentPart(ctType)

  def missing(sn: StorageNode): TagTypeAssessmentPart

}
