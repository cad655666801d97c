package com.talvolor.bliss.music.policy.albumintegrity.trackduplicates

import java.io.IOException

import com.talvolor.bliss.model.{Album, Track}
import com.talvolor.bliss.music.policy.{AssessmentRecord, AssessmentRecords, Assessor}
import com.talvolor.bliss.platform.activity.ActivityLog
import com.talvolor.bliss.platform.model.Platform

import scala.collection.JavaConverters._

/**
 * Finds tracks that stand more than once in one album: tracks with the same title (ignoring case
 * and surrounding spaces) and the same track number.
 */
class TrackDuplicatesAssessor extends Assessor[DuplicatesAssessmentPart] {

  override def assess(album: Album, activityLog: ActivityLog, platform: Platform): AssessmentRecord[DuplicatesAssessmentPart] = {
    val keyed = album.getTracks.asScala.toList.flatMap(track => key(track).map(_ -> track))
    val groups = keyed.groupBy(_._1).values.map(_.map(_._2)).filter(_.size > 1).toList
    val duplicateGroups = groups.map(tracks => tracks.flatMap(_.getStorageNodes.asScala.map(_.getLibraryRelativePath.getPath)).sorted).sortBy(_.head)
    val compliance = new DuplicatesAssessmentPart(album.getName, duplicateGroups)
    activityLog.log(ActivityLog.Level.DEBUG, "Track duplicates: " + compliance.getDetail)
    AssessmentRecords.concluded(compliance)
  }

  /**
   * Tracks with no title can't be matched and so are never duplicates.
   */
  private def key(track: Track): Option[(String, Option[Int])] = {
    val name = track.getName
    if (!name.populated() || name.get.trim.isEmpty) None
    else {
      val number = try {
        val n = track.getTrackNumber
        if (n.populated()) Some(n.get.intValue) else None
      } catch {
        case _: IOException => None
      }
      Some((name.get.trim.toLowerCase, number))
    }
  }
}
