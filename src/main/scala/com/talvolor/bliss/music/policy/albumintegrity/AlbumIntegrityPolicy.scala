package com.talvolor.bliss.music.policy.albumintegrity

import com.talvolor.bliss.client.MusicPolicyConfiguration
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification
import com.talvolor.bliss.music.policy._
import com.talvolor.bliss.music.policy.albumintegrity.trackduplicates.{DuplicatesAssessmentPart, TrackDuplicatesAssessor}
import com.talvolor.bliss.platform.lookup.{IdentityQueryModifier, QueryModifier}
import com.talvolor.bliss.platform.model.Platform

import scala.collection.JavaConverters._

/**
 * Checks that an album holds each of its tracks once. Its only rule so far is
 * AlbumTrackDuplicates: "within-album" finds tracks that stand twice in one album, "ignore" turns
 * the check off.
 */
class AlbumIntegrityPolicy extends DefaultMusicPolicy[PolicyContext] {

  /**
   * Null until updateConfiguration runs; enforce reads it afresh each time.
   */
  @volatile private var configuration: MusicPolicyConfiguration = _

  override def enforce(): PolicyCommand =
    Option(configuration).flatMap(c => Option(c.getProperty(AlbumIntegrityPolicy.AlbumTrackDuplicates))) match {
      // Duplicates are reported for the user to resolve: nothing is fixed automatically.
      case Some(AlbumIntegrityPolicy.AlbumTrackDuplicatesWithinAlbum) => ToleranceAutomaticFixerPolicyCommand.noTolerance(new TrackDuplicatesAssessor)
      case _ => NullPolicyCommand.INSTANCE
    }

  override def updateConfiguration(configuration: MusicPolicyConfiguration): QueryModifier = {
    this.configuration = configuration
    IdentityQueryModifier
  }

  override def validateConfiguration(config: MusicPolicyConfiguration): Unit = {
    Option(config.getProperty(AlbumIntegrityPolicy.AlbumTrackDuplicates)) match {
      case None | Some(AlbumIntegrityPolicy.AlbumTrackDuplicatesWithinAlbum) | Some(AlbumIntegrityPolicy.AlbumTrackDuplicatesIgnore) =>
      case Some(other) => throw new IllegalArgumentException("Unsupported " + AlbumIntegrityPolicy.AlbumTrackDuplicates + ": " + other)
    }
  }

  override def getFriendlyName: String = "Album integrity"

  override def getContext(platform: Platform): PolicyContext = NullPolicyContext.INSTANCE

  override def getAppliedComplianceAssessmentTypes: java.lang.Iterable[ComplianceAssessmentIdentification] =
    List(DuplicatesAssessmentPart.CapId).asJava
}

object AlbumIntegrityPolicy {
  val Name: MusicPolicyName = MusicPolicyName.valueOf(classOf[AlbumIntegrityPolicy].getName)

  val AlbumTrackDuplicates = "AlbumTrackDuplicates"
  val AlbumTrackDuplicatesWithinAlbum = "within-album"
  val AlbumTrackDuplicatesIgnore = "ignore"

  val Descriptor: PolicyDescriptor = PolicyDescriptor.valueOf("album-track-duplicates")
  val PolicyDescriptionContext: PolicyDescriptionContext = new PolicyDescriptionContext {
    override def getPolicyName: MusicPolicyName = Name
    override def getDescription: String = "Album integrity"
  }
}
