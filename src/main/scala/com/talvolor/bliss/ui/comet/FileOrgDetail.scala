package com.talvolor.bliss.ui.comet

import net.liftweb._
import http._
import js.JsCmds._
import util._
import util.Helpers._
import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.{ComplianceProgress, Compliancy}
import com.talvolor.bliss.ui.snippet.{CompliancyDetail, Buttons}
import com.talvolor.bliss.ui.snippet.CompliancyDetail.iconForAssessment
import scala.collection.JavaConversions._
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart
import com.talvolor.bliss.music.policy.fileorg.{FilenameComplianceAssessmentPart, FilenameAssessedComplianceAssessmentPart, FileOrgPolicy}
import net.liftweb.common.Full
import com.talvolor.bliss.ui.model.MusicModel
import com.talvolor.bliss.ui.model.{Compliancy => UiCompliancy, Platform}
import com.talvolor.bliss.music.policy.Response
import com.talvolor.bliss.model.Execution

class FileOrgDetail extends CometActor with CometListener {
  lazy val compId = name.map(_.toLong).openOr(-1L)
  override def lifespan = Full(10 seconds)

  object Compliancy extends TransientRequestVar(name.map(n ⇒ MusicModel.getCompliancy(n.toLong)).open_!)

  lazy val registerWith = name.map(n ⇒ new CompliancyListener(n.toLong)).open_!
  override def defaultPrefix = Full("fileOrg")

  override def localShutdown() {
    registerWith.shutdown
    super.localShutdown()
  }

  def render: RenderOut = {
    val node = Compliancy.map(comp ⇒ {
      val sel =  if(comp.getCompliance.getProgress == ComplianceProgress.COMPLETED) {
        ".compliance-pending" #> ClearClearable
      } else { ".compliance-completed" #> ClearClearable }

      sel &
      ".album-name" #> comp.getElement.getName &
      ".btn-breadcrumb" #> <a href={CompliancyDetail.albumPath(comp.getElement)}>{ comp.getElement.getName }</a> &
      ".assessment-parts" #> AlbumDetail.renderAssessmentPartsWithoutResponses(comp, FileOrgPolicy.NAME)(fileOrgDetailBinder(comp)) &
      ".btn-fix-all" #>  UiCompliancy.findFileResponse(comp.getCompliance).map(showFixAll(comp, _))
    }).getOrElse(ClearClearable)
    node
  }

  private def showFixAll(comp:Compliancy[Album], response:Response) =
     Buttons.buttonCss(() ⇒ {}, response, () ⇒ {}, redirectIfNewAlbumId _, () ⇒ Noop)

  def redirectIfNewAlbumId(exec:Execution) {
    CompliancyDetail.redirectIfNewAlbumId(exec, compId).foreach(partialUpdate(_))
  }

  private def fileOrgDetailBinder(comp:Compliancy[Album])(part:ComplianceAssessmentPart) = {
    part match {
      case fa:FilenameAssessedComplianceAssessmentPart ⇒
      ".track-name *" #> fa.getTrack.getName.getOrElse("[unset]") &
      ".fa-compliance-icon [class+]" #> iconForAssessment(part) &
      ".expected *" #> fa.getExpected &
      ".actual *" #> fa.getActual &
      ".btn-response" #> Buttons.buttonsCss(() ⇒ {}, fa.getResponses(Platform.responseBroker).flatMap(_.getResponses), () ⇒ {}, redirectIfNewAlbumId _, () ⇒ Noop)
      case fc:FilenameComplianceAssessmentPart ⇒
        "div *" #> fc.getDetail
    }
  }

  /**
   * Any compliancy update re-renders and reloads the page
   */
  override def lowPriority: PartialFunction[Any, Unit] = {
    case c:Compliancy[_] ⇒ reRender(false); partialUpdate(Run("window.location.reload()"))
  }

}
