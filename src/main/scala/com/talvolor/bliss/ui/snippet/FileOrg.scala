/*
 * Lift snippet for an album's file-organisation page, driven by the compliancy that AlbumDetail
 * exposes for the current album. The class renders a FileOrgDetail comet placeholder named by that
 * compliancy's id, or a not-found message naming the album id. The companion builds the page
 * breadcrumb and its "/files" path.
 */
package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.{Compliance, ComplianceAssessmentPart, Compliancy}
import com.talvolor.bliss.ui.snippet.AlbumDetail.AlbumListFilter
import net.liftweb.util.Helpers._

import scala.xml.{NodeSeq, Text}

class FileOrg extends NavigableDetailPage {

	// -1 when no compliancy is available for the current album
	lazy val compId: Long = {
		compliancy.map(_.getId).getOrElse(-1L)
	}

	private def compliancy: Option[Compliancy[Album]] = AlbumDetail.compliancy

	override val detailCompliancy: Option[Compliancy[Album]] = compliancy

	def compliance: Option[Compliance[_ <: ComplianceAssessmentPart]] = compliancy.map(_.getCompliance)

	def cometTag = {
		"div" #> {
			compliancy.map(comp => {
				val name = comp.getId.toString
				".file-org-detail [data-lift]" #> s"comet?type=FileOrgDetail&name=${urlEncode(name)}"
			}).getOrElse {
				"div" #> s"File organisation details for ${AlbumDetail.albumId} could not be found"
			}
		}
	}

	override def navLink(prevComp: Compliancy[Album], content: NodeSeq, albumListFilters: AlbumListFilter = AlbumDetail.sessionBasedAlbumListFilter) = {
		// Uses % to add small-button CSS classes to the link.
		AlbumDetail.fileOrgLink(prevComp, albumListFilters, content) %("class" -> "btn btn-sm btn-white")
	}

}

object FileOrg {

	def breadcrumb(html: NodeSeq): NodeSeq = {
		AlbumDetail.albumBreadcrumbLink ++ Text(" : Files")
	}

	def fileOrgPath(rootPath: Album => String, album: Album): String = {
		// For example, a root path of "/albums/7" gives "/albums/7/files".
		rootPath(album) + "/files"
	}
}
