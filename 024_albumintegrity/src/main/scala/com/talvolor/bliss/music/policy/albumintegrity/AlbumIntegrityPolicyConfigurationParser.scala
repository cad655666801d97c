/*
 * Turns the album-track-duplicates property of a music policy configuration into duplicate
 * assessors and policy descriptions. parse yields one TrackDuplicatesAssessor when the property
 * equals the within-album value, and an empty sequence otherwise. describePolicies registers a
 * description as active or unconfigured based on the same property. When that description
 * executes, it calls parse again and wraps each assessor so that only its compliance result is
 * reported.
 */
package com.talvolor.bliss.music.policy.albumintegrity

import com.talvolor.bliss.client.MusicPolicyConfiguration
import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.policy
import com.talvolor.bliss.music.policy.PolicyDescription.CommonComplianceStrings
import com.talvolor.bliss.music.policy.PolicyInput.{DeleteOps, StringInput}
import com.talvolor.bliss.music.policy.albumintegrity.trackduplicates.{DuplicatesAssessmentPart, TrackDuplicatesAssessor}
import com.talvolor.bliss.music.policy.{ComplianceWrapperComplianceAssessor, MusicPolicyDescriptions, PolicyDescription, RemediatingResponseChooser}
import com.talvolor.bliss.platform.activity.ActivityLog
import com.talvolor.bliss.platform.model.Platform

import scala.collection.JavaConverters._

object AlbumIntegrityPolicyConfigurationParser {

  type AssessorExecution = policy.ComplianceWrapperAssessorExecution[DuplicatesAssessmentPart]

  def parse(config: MusicPolicyConfiguration): Seq[TrackDuplicatesAssessor] =
    parseDuplicates(config)

  private def parseDuplicates(config: MusicPolicyConfiguration): Seq[TrackDuplicatesAssessor] = {
    // Option guards against a null property. Any value other than the within-album constant,
    // including the ignore value, produces no assessor.
    val duplicates = Option(config.getProperty(AlbumIntegrityPolicy.AlbumTrackDuplicates)).flatMap {
      case AlbumIntegrityPolicy.AlbumTrackDuplicatesWithinAlbum =>
        Some(
          new TrackDuplicatesAssessor
        )
      case _ => None
    }

    duplicates.toSeq
  }

  def describePolicies(config: MusicPolicyConfiguration): MusicPolicyDescriptions[DuplicatesAssessmentPart, PolicyDescription[DuplicatesAssessmentPart]] = {

    // Describes the within-album duplicates policy, running the configured assessors when executed
    def albumTrackDuplicatesPd(current: String) = {
      // The input is hidden, and deleting it writes the ignore value back instead of removing the
      // property.
      PolicyDescription
        .builder[DuplicatesAssessmentPart](AlbumIntegrityPolicy.Descriptor, AlbumIntegrityPolicy.PolicyDescriptionContext)
        .addInput(
          StringInput.builder(AlbumIntegrityPolicy.AlbumTrackDuplicates).currentValue(current).isHidden(true).withDeleteOp(DeleteOps.updateToValue(AlbumIntegrityPolicy.AlbumTrackDuplicatesIgnore)).build
        )
        .executeWithAssessors({ _ =>
          // parse runs inside the lambda, so config is read when the policy executes, not when it
          // is described.
          val assessors = parse(config)
          // Each wrapper passes the album, activity log and platform to assess and keeps only
          // getCompliance from the result.
          val wrappers  = assessors.map(assessor => new ComplianceWrapperComplianceAssessor[DuplicatesAssessmentPart]((ctx: Album, activityLog: ActivityLog, platform: Platform) => assessor.assess(ctx, activityLog, platform).getCompliance))
          wrappers.asJava
        }, RemediatingResponseChooser.none)
        .withComplianceStrings(CommonComplianceStrings.resourceBundleComplianceStrings(
          AlbumIntegrityPolicy.Descriptor, (dupe: DuplicatesAssessmentPart) => dupe.compStringsParams
        ))
        .build()
    }

    val builder         = MusicPolicyDescriptions.builder[DuplicatesAssessmentPart, PolicyDescription[DuplicatesAssessmentPart]]
    val duplicateConfig = Option(config.getProperty(AlbumIntegrityPolicy.AlbumTrackDuplicates))
    // A missing property or the ignore value takes the second branch and marks the policy
    // unconfigured. Both branches use the within-album value as the current input.
    val builder1 = duplicateConfig match {
      case Some(AlbumIntegrityPolicy.AlbumTrackDuplicatesWithinAlbum) =>
        builder.addActivePolicy(albumTrackDuplicatesPd(AlbumIntegrityPolicy.AlbumTrackDuplicatesWithinAlbum))
      case _ =>
        builder.addUnconfiguredPolicy(albumTrackDuplicatesPd(AlbumIntegrityPolicy.AlbumTrackDuplicatesWithinAlbum))
    }

    builder.build()
  }

}
