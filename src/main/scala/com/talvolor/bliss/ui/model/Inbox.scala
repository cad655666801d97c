/*
 * Builds one page of inbox items from noncompliant album compliancies, which are read one at a
 * time in timestamp order. Each compliancy's assessment parts are merged into one part per name
 * and then filtered. The surviving parts are counted across compliancies to cut out the window
 * from startIndex to endIndex, both inclusive, and each is paired with its compliancy.
 */
package com.talvolor.bliss.ui.model

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.ComplianceState.NONCOMPLIANT
import com.talvolor.bliss.music.conceptual.model.{ComplianceAssessmentPart, Compliancy}
import com.talvolor.bliss.music.policy.DefaultAggregatedFacadeComplianceAssessmentPart
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.{CoverArtAlternativesPart, GroupedTooSmallAssessment}
import com.talvolor.bliss.ui.model.Platform.responseBroker

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import scala.collection.mutable

object Inbox {

  type CompWithPart = (Compliancy[Album], ComplianceAssessmentPart)

  /**
   * Hides cover-art alternative parts and parts with no responses, so the indices count only the
   * items that can be displayed.
   */
  def responseItems(startIndex: Int, endIndex: Int): mutable.ListBuffer[InboxItem] =
    allUncompliantPartsExcept(
      startIndex, endIndex, part => !isCoverArtAlternatives(part) && displayableParts(part))
      .map(createItems)

  private def createItems(compAndPart: CompWithPart): InboxItem = InboxItem(compAndPart._1, compAndPart._2)

  private def allUncompliantPartsExcept(startIndex: Int, endIndex: Int, filter: ComplianceAssessmentPart => Boolean): mutable.ListBuffer[CompWithPart] = {
    val page: mutable.ListBuffer[CompWithPart] = mutable.ListBuffer()
    var thisIndex = 0
    var loaded = 0
    val uncompliantCount = Compliancy.size(NONCOMPLIANT)
    // The page stops growing once it holds endIndex - startIndex + 1 items, or when every
    // noncompliant compliancy has been read.
    while (thisIndex < uncompliantCount && page.size <= (endIndex - startIndex)) {
      // Equal start and end positions fetch exactly one compliancy per pass.
      val comp = Compliancy.getOrderedByTimestamp(NONCOMPLIANT, thisIndex, thisIndex)
      thisIndex = thisIndex + 1
      val items = comp.flatMap(c => compWithParts(c, filter))
      // We want to do a page subarray on the files our repo has given us (comp)
      // If we have already loaded items, the user wants the NEXT items
      // If the size of page is too small, we don't want to go further than it.
      // We need to reconvert to 0-based index
      val startPointer = startIndex - loaded
      val endPointer = (endIndex - loaded) + 1
      val pageItems = items.slice(
        startPointer,
        endPointer)
      page ++= pageItems
      // Counts every filtered item seen, not just those kept, so later pointers stay aligned.
      loaded += items.size
    }
    page
  }

  private def allParts(filter: ComplianceAssessmentPart => Boolean) = {
    Compliancy.all().flatMap(c => compWithParts(c, filter))
  }

  private def displayableParts(part: ComplianceAssessmentPart) = part.getResponses(responseBroker).asScala.nonEmpty

  def isCoverArtAlternatives(cap: ComplianceAssessmentPart): Boolean =
    cap.getName.equals(CoverArtAlternativesPart.NAME) || cap.getName.equals("Missing art") || cap.getId.equals(GroupedTooSmallAssessment.TOO_SMALL)

  private def compWithParts(comp: Compliancy[Album], filter: ComplianceAssessmentPart => Boolean) =
    groupWithSameName(comp, comp.getCompliance.getParts).filter(filter).map((comp, _))

  /**
   * Parts sharing a name go into one set per name, so parts that are equal collapse into one.
   */
  private def groupWithSameName(comp: Compliancy[Album], toGroup: Iterable[_ <: ComplianceAssessmentPart]) = {
    val nameToParts = new mutable.HashMap[String, mutable.Set[ComplianceAssessmentPart]] with mutable.MultiMap[String, ComplianceAssessmentPart]
    toGroup.map(part => nameToParts.addBinding(part.getName, part))
    nameToParts.map(createAggregatedPart(comp, _))
  }

  /**
   * "File path" groups always get the filename facade, even with one member. A single part is
   * returned unwrapped, and larger groups get the default aggregate.
   */
  private def createAggregatedPart(comp: Compliancy[Album], nameToPart: (String, Iterable[ComplianceAssessmentPart])): ComplianceAssessmentPart =
    nameToPart match {
      case ("File path", parts) =>
        new FilenameAggregatedFacadeComplianceAssessmentPart(comp, parts)
      case _ => nameToPart._2.toList match {
        case singletonPart :: Nil => singletonPart
        case _ => new DefaultAggregatedFacadeComplianceAssessmentPart(nameToPart._2)
      }
    }

}
