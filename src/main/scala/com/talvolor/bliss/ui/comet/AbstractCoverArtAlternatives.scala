package com.talvolor.bliss.ui.comet

import com.talvolor.bliss.model.{Album, Execution}
import com.talvolor.bliss.music.conceptual.model.{ComplianceAssessmentPart, ComplianceProgress, Compliancy}
import com.talvolor.bliss.music.policy.Response
import com.talvolor.bliss.ui.model.{Inbox, MusicModel, Platform}
import com.talvolor.bliss.ui.snippet.Buttons
import net.liftweb.http.js.JsCmd
import net.liftweb.http.js.JsCmds.{Alert, Noop}
import net.liftweb.http.{CometActor, CometListener}
import net.liftweb.util.CssSel

import scala.collection.JavaConversions._

/**
 * Looks up the cover art alternatives of the album whose compliancy id is the comet's name. The
 * lookup starts on DoLookup and reports to the actor itself: Result per alternative, then Finished,
 * or NoResults, CompliancePending or Error.
 */
abstract class AbstractCoverArtAlternatives extends CometActor with CometListener {

  case object BeginLookup

  case object DoLookup

  case class Result(response: Response)

  case object CompliancePending

  case object NoResults

  case class Error(t: Throwable)

  case object Finished

  /** The alternatives found by the latest lookup, latest first */
  var results: List[Response] = List.empty

  protected def registerWith: CompliancyListener

  override def localShutdown() {
    registerWith.shutdown
    super.localShutdown()
  }

  private def lookupCompliancy: Option[Compliancy[Album]] = name.toOption.flatMap(n => MusicModel.getCompliancy(n.toLong))

  private def alternatives(comp: Compliancy[Album]): Iterable[Response] =
    comp.getCompliance.getParts.toSeq
      .collect { case part: ComplianceAssessmentPart if Inbox.isCoverArtAlternatives(part) => part }
      .flatMap(_.getResponses(Platform.responseBroker))
      .flatMap(_.getResponses)
      .filter(_.getThumbnailLocation != null)

  private def lookup() {
    try {
      lookupCompliancy match {
        case Some(comp) if comp.getCompliance.getProgress == ComplianceProgress.PENDING =>
          this ! CompliancePending
          this ! Finished
        case Some(comp) =>
          var found = false
          alternatives(comp).foreach { response =>
            found = true
            this ! Result(response)
          }
          this ! (if (found) Finished else NoResults)
        case None =>
          this ! NoResults
      }
    } catch {
      case t: Throwable => this ! Error(t)
    }
  }

  override def mediumPriority: PartialFunction[Any, Unit] = {
    case DoLookup => lookup()
  }

  /**
   * Binds one alternative: its thumbnail, description and the button choosing it.
   */
  def thumbnailCss(response: Response): CssSel = Buttons.cometThumbnail(response, (exec: Execution) => {
    lookupCompliancy.foreach(comp => MusicModel.reevaluate(comp.getElement))
    if (exec.getState == Execution.State.FAILURE) Alert(exec.getMessage) else (Noop: JsCmd)
  })
}
