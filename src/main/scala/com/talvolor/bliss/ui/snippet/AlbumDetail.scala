package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.{Compliancy, ComplianceProgress}
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy.NAME
import com.talvolor.bliss.music.policy.MusicPolicyName
import com.talvolor.bliss.ui.model.MusicModel.getCompliancy
import com.talvolor.bliss.ui.model.Configuration
import com.talvolor.bliss.ui.comet.AlbumDetail.RootPath
import com.talvolor.bliss.ui.util.NotNull
import com.talvolor.bliss.ui.util.Poller
import com.talvolor.bliss.ui.model
import net.liftweb.common.Full
import net.liftweb.http.js.jquery.JqJE.Jq
import net.liftweb.http.{RequestVar, S, SHtml, TransientRequestVar}
import net.liftweb.http.js.HtmlFixer
import net.liftweb.http.js.JE._
import net.liftweb.http.js.JsCmd
import net.liftweb.http.js.JsCmds._
import net.liftweb.util.Helpers._
import net.liftweb.util.AnyVar.whatVarIs
import net.liftweb.util.CssSel
import java.util.UUID

import scala.xml.{Elem, NodeSeq, Text}

class AlbumDetail extends NavigableDetailPage {

  object compliancy extends TransientRequestVar[Option[Compliancy[Album]]](AlbumDetail.compliancy)

  override val detailCompliancy = compliancy get

  def detail(html: NodeSeq): NodeSeq = {

    def renderer: ComplianceAssessmentPartRender =
      AlbumDetail.compliancy
        .map(comp => model.Compliancy.findSizeAssessmentPart(comp)
          .map(new ComplianceAssessmentPartRenderImpl(comp, _))
          .getOrElse(new EmptyComplianceAssessmentPartRender))
        .getOrElse(new EmptyComplianceAssessmentPartRender)

    def forNewCompliancy(func: Compliancy[Album] => JsCmd): JsCmd = {
      for {
        newcomp <- whatVarIs(compliancy)
      } yield func(newcomp)
    }.getOrElse(Noop)

    def rendererDescription = whatVarIs(compliancy).map(comp => <span>{renderer.description}</span>).getOrElse(Text("Compliancy record not found"))

    whatVarIs(compliancy).map(comp => {
      bind("album", html,
        "coverArt" -> {
          whatVarIs(poller).register(() => {
            forNewCompliancy(newcomp => {
              AlbumDetail.replace(Jq(JsRaw("#coverArtThumbnail".encJs)), Jq(JsRaw(new ThumbnailRenderer(newcomp).render.toString.encJs)))
            })
          })
          (whatVarIs(compliancy).map(comp => new ThumbnailRenderer(comp).render).getOrElse(Text("")): NodeSeq)
        },
        "coverArtAssessmentIcon" -> {
          whatVarIs(poller).register(() => {
            AlbumDetail.replace(Jq(JsRaw("#coverArtAssessmentIcon".encJs)), Jq(JsRaw(renderer.icon.toString.encJs)))
          })
          renderer.icon
        },
        "coverArtAssessmentDescription" -> {
          whatVarIs(poller).register(() => {
            AlbumDetail.replace(Jq(JsRaw("#coverArtAssessmentDescription".encJs)), Jq(JsRaw(rendererDescription.toString.encJs)))
          })
          rendererDescription
        })
    }).getOrElse(Text("Compliancy not found"))
  }

  def coverArtPolicySummary(html: NodeSeq) = if (Configuration().coverArtEnabled) bindOrFailedToLookupCompliancy { comp =>
    bind("policy", html,
      "contentGroupLink" -> AlbumDetail.changeArtLinkWithFilter(comp),
      "assessmentParts" -> ((node: NodeSeq) =>
        <div id="coverArtAssessmentParts">
				  {
          whatVarIs(poller).register(() => {
            replaceAssessmentPartsJs(node, NAME, Jq(JsRaw("#coverArtAssessmentParts".encJs)))
          })
          renderAssessmentParts(node, NAME)
          }
				</div>))
  } else {
    Text("")
  }

  private def bindOrFailedToLookupCompliancy(bindOp: (Compliancy[Album]) => NodeSeq) = {
    whatVarIs(compliancy).map(comp => {
      bindOp(comp)
    }).getOrElse(Text("Failed to lookup compliancy"))
  }

  private def renderAssessmentParts(node: NodeSeq, policy: MusicPolicyName) = {
    whatVarIs(compliancy).map { comp =>
      if (ComplianceProgress.COMPLETED.equals(comp.getCompliance.getProgress)) {
        new CompliancyDetail(comp, AlbumDetail.decideAlbumPath).renderComplianceAssessmentPartsUnlinked(node, policy)
      } else {
        CompliancyDetail.complianceIcon(CompliancyDetail.largeIcons, comp.getCompliance)
      }
    }.getOrElse(Text("Compliance not found"))
  }

  private def replaceAssessmentPartsJs(node: NodeSeq, policySource: MusicPolicyName, contentDiv: Jq) = {
    val newContent: Jq = Jq(JsRaw(AlbumDetail.fixHtml(renderAssessmentParts(node, policySource))))
    AlbumDetail.replace(contentDiv, newContent)
  }

  object poller extends RequestVar[Poller](new Poller(() => whatVarIs(compliancy)))

  def albumTitle(html: NodeSeq): NodeSeq =
    Text(whatVarIs(compliancy).map(comp => NotNull[String](comp.getElement.getName) getOrElse("Unknown")).getOrElse("Compliancy not found"))

  def policySummaryPoller(html: NodeSeq) = {
    Script(callBackForUpdatesLater())
  }

  private def callBackForUpdatesLater(): JsCmd = {
    val since: Long = System.currentTimeMillis()
    After(TimeSpan(5000), JsRaw(S.callOnce(SHtml.ajaxInvoke(() => {
      whatVarIs(poller).updatesSince(since) &
      callBackForUpdatesLater()
    }))._2.toJsCmd))
  }


  def cometTag: CssSel = "div" #> whatVarIs(compliancy).map { comp =>
    val name: String = comp.getId + AlbumDetail.albumListFilterString(AlbumDetail.sessionBasedAlbumListFilter) + "&" + RootPath + "=" + AlbumDetail.decideAlbumPath(comp.getElement)

    ".album-detail [data-lift]" #> ("comet?type=AlbumDetail&name=" + urlEncode(name) + "&eager_eval=true")
  }.getOrElse("div" #> ("Album details for " + AlbumDetail.albumId + " could not be found"))

  override def navLink(prevComp: Compliancy[Album], content: NodeSeq, albumListFilters: AlbumDetail.AlbumListFilter = AlbumDetail.sessionBasedAlbumListFilter): Elem =
    AlbumDetail.albumLinkWithFilter(prevComp, albumListFilters, content, artistContext.map(artist => ArtistDetail.pathForArtistAlbum(artist, _: Album)).getOrElse((album: Album) => AlbumDetail.decideAlbumPath(album))) % ("class" -> "btn btn-sm btn-white")
}

object AlbumDetail extends HtmlFixer {

  val PARAM_ROOT_PATH = "rootPath"

  val PARAM_ALBUM_ID = "albumId"

  val UNKNOWN_ARTIST = "Unknown"

  object albumId extends RequestVar[Long](S.param(AlbumDetail.PARAM_ALBUM_ID).openOr("-1").toLong)

  def compliancy: Option[Compliancy[Album]] = getCompliancy(whatVarIs(albumId))

  def albumBreadcrumbLink = {
    compliancy.map(comp => <a href={decideAlbumPath(comp.getElement)}>{comp.getElement.getName}</a>).getOrElse(Text(""))
  }

  trait AlbumListFilter {
    def filters: scala.collection.Map[String, String]
  }

  object sessionBasedAlbumListFilter extends AlbumListFilter {
    override def filters: scala.collection.Map[String, String] = AlbumOverview.pageParametersMap
  }

  case class MapBasedFilterCaseClass(override val filters: scala.collection.Map[String, String]) extends AlbumListFilter

  case class AlbumListFilterCaseClass(startAt: String, pageOrAny: String, albumsCount: String, complianceState: String) extends AlbumListFilter {
    override def filters = Map(
      PagedSnippet.START_AT -> startAt.toString,
      PagedSnippet.PARAM_PAGE -> pageOrAny,
      CompliancyRender.ALBUMS_COUNT -> albumsCount,
      AlbumOverview.PARAM_COMPLIANCE_STATE -> complianceState)
  }

  def albumListFilterString(filter: AlbumListFilter = sessionBasedAlbumListFilter): String = {
    "?" + paramsToUrlParams(filter.filters.toList)
  }

  def albumLinkForJustAlbum(compliancy: Compliancy[Album], content: NodeSeq): NodeSeq = {
    albumLinkWithFilter(compliancy, content = content, path = decideAlbumPath)
  }

  def albumLink(compliancy: Compliancy[Album], content: NodeSeq, path: Album => String = decideAlbumPath): NodeSeq = {
    albumLinkWithFilter(compliancy, content = content, path = path)
  }

  def albumLinkWithFilter(compliancy: Compliancy[Album], filter: AlbumListFilter = sessionBasedAlbumListFilter, content: NodeSeq, path: Album => String = CompliancyDetail.albumPath): Elem =
    <a href={path(compliancy.getElement) + albumListFilterString(filter)} title={"View " + compliancy.getElement.getName}>{content}</a>

  def decideAlbumPath(album: Album) = {
    S.param(ArtistDetail.PARAM_ARTIST_NAME) match {
      case Full(_) => ArtistDetail.pathForArtistAlbum(album.getArtists.iterator().next(), album)
      case _ => CompliancyDetail.albumPath(album)
    }
  }

  def changeArtLinkWithFilter(compliancy: Compliancy[Album], albumListFilter: AlbumListFilter = sessionBasedAlbumListFilter, rootPath: (Album) => String = decideAlbumPath): NodeSeq =
    changeArtLink(compliancy, albumListFilter, Text("change art"), rootPath)

  def changeArtLink(compliancy: Compliancy[Album], content: NodeSeq, albumPath: (Album => String)): NodeSeq =
    changeArtLink(compliancy, sessionBasedAlbumListFilter, content, albumPath)

  def changeArtHref(compliancy: Compliancy[Album], filter: AlbumListFilter, rootPath: (Album) => String = decideAlbumPath): String =
    rootPath(compliancy.getElement) + "/coverart" + albumListFilterString(filter)

  def changeArtLink(compliancy: Compliancy[Album], filter: AlbumListFilter, content: NodeSeq, rootPath: (Album) => String = decideAlbumPath): Elem = {
    <a title="Change this cover art" href={ changeArtHref(compliancy, filter, rootPath) }>{content}</a>
  }

  def changeArtLink(compliancy: Compliancy[Album], content: NodeSeq, albumListFilters: Map[String, String]): NodeSeq =
    changeArtLink(compliancy, MapBasedFilterCaseClass(albumListFilters), content)

  def fileOrgHref(compliancy: Compliancy[Album], filter: AlbumListFilter, rootPath: (Album) => String = decideAlbumPath): String =
    FileOrg.fileOrgPath(rootPath, compliancy.getElement) + albumListFilterString(filter)

  def fileOrgLink(compliancy: Compliancy[Album], content: NodeSeq): NodeSeq =
    fileOrgLink(compliancy, sessionBasedAlbumListFilter, content)

  def fileOrgLink(compliancy: Compliancy[Album], filter: AlbumListFilter, content: NodeSeq, rootPath: (Album) => String = decideAlbumPath): Elem = {
    <a title="More detail of the file organisation assessment" href={ FileOrg.fileOrgPath(rootPath, compliancy.getElement) + albumListFilterString(filter) }>{content}</a>
  }

  def fixHtml(content: NodeSeq): String = fixHtml(UUID.randomUUID.toString, content)

  def replace(contentDiv: Jq, newContent: Jq): JsCmd = {
    JsCrVar("oldDiv", contentDiv ~> JsFunc("find", "*")) &
      JsCrVar("newDiv", newContent) &
      Jq(contentDiv) ~> JsFunc("append", JsVar("newDiv")) &
      JsRaw("newDiv") ~> JsFunc("fadeIn", "slow") &
      JsRaw("oldDiv") ~> JsFunc("fadeOut", "slow") &
      JsVar("oldDiv") ~> JsFunc("remove")
  }

  def renderer(comp: Compliancy[Album]): ComplianceAssessmentPartRender =
    model.Compliancy.findSizeAssessmentPart(comp)
      .map(new ComplianceAssessmentPartRenderImpl(comp, _))
      .getOrElse(new EmptyComplianceAssessmentPartRender)

}
