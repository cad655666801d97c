/*
 * Assesses an album's MP3 tag types by running the tag type rule on each storage node whose
 * extension is mp3 in any case, or, when there are none, by making one part that lists the other
 * extensions found. The parts are wrapped in a single aggregated part inside a compliance object.
 * Its state is logged at debug level, and it is returned as a concluded record.
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import collection.JavaConversions._
import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.policy.{AssessmentRecord, AssessmentRecords, Assessor, Response}
import org.apache.commons.io.FilenameUtils
import com.talvolor.bliss.platform.storage.StorageNode
import com.talvolor.bliss.platform.activity.ActivityLog
import com.talvolor.bliss.platform.model.Platform
import java.util

/**
 * Responsible for checking the tag rules that apply to MP3.
 */
class Mp3TagTypeAssessor(tagTypeRule: TagTypeRule) extends Assessor[TagTypeComplianceFromParts] {

  override def assess(album: Album, activityLog: ActivityLog, platform: Platform): AssessmentRecord[TagTypeComplianceFromParts] = {
    val comp = new TagTypeComplianceFromParts(
      album,
      AggregatedFacadeTagTypeComplianceAssessmentPart(assessmentParts(album)) :: Nil
    )
    // The state's enum name is lower-cased for the log message.
    activityLog.log(ActivityLog.Level.DEBUG, "Tag types are " + comp.getState.name().toLowerCase)
    AssessmentRecords.concluded(comp)
  }

  private def assessmentParts(album: Album): Iterable[TagTypeAssessmentPart] = {
    val mp3Sns: Iterable[StorageNode] = mp3SnsInAlbum(album)
    // In the non-MP3 branch, extensions are deduplicated, sorted, joined with ", " and
    // upper-cased: flac and ogg files give "FLAC, OGG".
    mp3Sns match {
      // No MP3 files: report the other file types found instead
      case Nil => List(NotMp3SoCompliantTagTypeAssessmentPart(otherSnsInAlbum(album).map(fileExt(_)).toSet[String].toList.sorted.mkString(", ").toUpperCase))
      // One part per MP3 node, produced by the rule, in the order the album's storage nodes are
      // filtered.
      case multiple => multiple.map(tagTypeRule.assess(_))
    }
  }

  /**
   * Returns the given responses unchanged, without any grouping.
   */
  def groupResponses(definites: util.Collection[_ <: Response]) = definites

  private def mp3SnsInAlbum(album: Album): Iterable[StorageNode] = new Filters(album).filterSnsByExtension("mp3")
  private def otherSnsInAlbum(album: Album): Iterable[StorageNode] = new Filters(album).filterSnsByNotExtension("mp3")

  /**
   * The extension comes from the file name of the node's library-relative path, not from the full
   * path.
   */
  private def fileExt(sn:StorageNode) = FilenameUtils.getExtension(sn.getLibraryRelativePath.getName)

  class Filters(album: Album) {
    /**
     * The match ignores case, so "MP3" and "mp3" both count, and the negated filter below takes
     * exactly the nodes this one rejects.
     */
    def filterSnsByExtension(ext: String) = filterSns((sn: StorageNode) => fileExt(sn).equalsIgnoreCase(ext))
    def filterSnsByNotExtension(ext: String) = filterSns((sn: StorageNode) => !fileExt(sn).equalsIgnoreCase(ext))
    private def filterSns(filter: ((StorageNode) => Boolean)): Iterable[StorageNode] = album.getStorageNodes.filter(filter)
  }
}
