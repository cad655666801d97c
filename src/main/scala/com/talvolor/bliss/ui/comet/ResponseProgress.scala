package com.talvolor.bliss.ui.comet

import com.talvolor.bliss.model.Execution
import com.talvolor.bliss.music.policy.Response
import com.talvolor.bliss.ui.util.BootstrapUtils
import net.liftweb.common.Full
import net.liftweb.http.js.JsCmd
import net.liftweb.http.js.JsCmds.Noop
import net.liftweb.http.{AddAListener, CometActor, RemoveAListener, RenderOut}
import net.liftweb.util.Helpers._

import scala.xml.NodeSeq

/**
 * Wraps a response button (the `.btn-container` the comet is declared on) and shows the progress of
 * the response(s) it executes: queued and in progress disable the button, the [[Execution]] marks it
 * as succeeded or failed.
 */
class ResponseProgress extends CometActor {

  import ResponseProgress._

  override def lifespan = Full(120 seconds)

  private var managers: List[ResponseManager] = Nil

  private var ifSuccessful: () => JsCmd = () => Noop

  private var state: Option[Any] = None

  private def btnSelector: String =
    (defaultHtml \\ "@data-css-selector").headOption.map(_.text).filter(_.nonEmpty).getOrElse(".btn")

  private def renderer = new ButtonRenderer(btnSelector, s"#$uniqueId $btnSelector")

  def render: RenderOut = {
    val transform: NodeSeq => NodeSeq = state match {
      case Some(Queued) | Some(InProgress) => renderer.renderInProgress
      case Some(exec: Execution) if exec.getState == Execution.State.FAILURE => renderer.renderFailure(exec)
      case Some(exec: Execution) if exec.getState == Execution.State.SUCCESS => renderer.renderSuccess(exec)
      case _ => (ns: NodeSeq) => ns
    }
    <span id={uniqueId} class="response-progress">{transform(defaultHtml)}</span>
  }

  override def localShutdown() {
    managers.foreach(_ ! RemoveAListener(this))
    super.localShutdown()
  }

  override def lowPriority: PartialFunction[Any, Unit] = {
    case AddResponse(response) =>
      val manager = ResponseManager(response)
      if (!managers.contains(manager)) {
        managers = manager :: managers
        manager ! AddAListener(this, { case m if m != null => true })
      }
    case IfSuccessful(whenSuccessful) =>
      ifSuccessful = whenSuccessful
    case progress@(Queued | InProgress) =>
      state = Some(progress)
      reRender()
    case exec: Execution =>
      state = Some(exec)
      reRender()
      exec.getState match {
        case Execution.State.SUCCESS => partialUpdate(ifSuccessful())
        case Execution.State.FAILURE => partialUpdate(BootstrapUtils.showPopover(s"#$uniqueId $btnSelector"))
        case _ =>
      }
  }
}

object ResponseProgress {

  /** The response waits for its turn */
  case object Queued

  /** The response is being executed */
  case object InProgress

  /** Registers the comet for the progress of this response */
  case class AddResponse(response: Response)

  /** JavaScript to run once the response completed successfully */
  case class IfSuccessful(whenSuccessful: () => JsCmd)

}
