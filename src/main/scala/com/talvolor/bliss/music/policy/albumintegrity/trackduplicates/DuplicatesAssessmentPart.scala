package com.talvolor.bliss.music.policy.albumintegrity.trackduplicates

import java.net.URI
import java.util.Collections

import com.talvolor.bliss.music.conceptual.model._
import com.talvolor.bliss.music.policy.{MusicPolicyName, ResponseBroker, ResponseHolder}
import com.talvolor.bliss.music.policy.albumintegrity.AlbumIntegrityPolicy

/**
 * The result of looking for tracks that stand more than once in an album. Each group holds the
 * library relative paths of the files of one track.
 */
class DuplicatesAssessmentPart(val albumName: String, val duplicateGroups: List[List[String]])
  extends AbstractCompliance[ComplianceAssessmentPart] {

  override def getId: ComplianceAssessmentIdentification = DuplicatesAssessmentPart.CapId

  override def getState: ComplianceState =
    if (duplicateGroups.isEmpty) ComplianceState.COMPLIANT else ComplianceState.NONCOMPLIANT

  override def getProgress: ComplianceProgress = ComplianceProgress.COMPLETED

  override def getDetail: String =
    if (duplicateGroups.isEmpty) "No duplicated tracks"
    else duplicateGroups.map(_.mkString(" = ")).mkString("Duplicated tracks: ", "; ", "")

  override def getTitle: String = DuplicatesAssessmentPart.CapId.getSummary

  override def getThumbnail: URI = null

  override def getResponses(broker: ResponseBroker): java.lang.Iterable[ResponseHolder] = Collections.emptyList()

  /**
   * The screens and the compliance filter list parts: this one stands for the whole check.
   */
  override def getParts: java.util.Collection[ComplianceAssessmentPart] =
    Collections.singletonList(new DefaultComplianceAssessmentPart(getTitle, getState, getDetail) {
      override def getId: ComplianceAssessmentIdentification = DuplicatesAssessmentPart.CapId
      override def getSource: MusicPolicyName = AlbumIntegrityPolicy.Name
      override def getSummary: String = DuplicatesAssessmentPart.CapId.getSummary
    })

  /**
   * Parameters of the compliance strings: album name, number of duplicated tracks and the files.
   */
  def compStringsParams: Array[String] =
    Array(albumName, duplicateGroups.size.toString, duplicateGroups.map(_.mkString(", ")).mkString("; "))
}

object DuplicatesAssessmentPart {
  val CapId: ComplianceAssessmentIdentification =
    ComplianceAssessmentIdentification.valueOf(classOf[DuplicatesAssessmentPart].getSimpleName).withSummary("Track duplicates")
}
