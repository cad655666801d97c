package com.talvolor.bliss.ui.comet

import com.talvolor.bliss.music.conceptual.model.Compliancy
import net.liftweb.common.Full
import net.liftweb.http.RenderOut
import net.liftweb.http.js.JE.{Call, JsFunc, Str}
import net.liftweb.http.js.JsCmds.jsExpToJsCmd
import net.liftweb.http.js.jquery.JqJE.{Jq, JqAppend}
import net.liftweb.util.Helpers._
import org.apache.commons.lang.exception.ExceptionUtils

import scala.xml.NodeSeq

/**
 * The cover art alternatives of one album in the album overview (show=art-alt).
 */
class CoverArtAlternatives extends AbstractCoverArtAlternatives {

  override def lifespan = Full(30 seconds)

  lazy val registerWith = new CompliancyListener(name.map(_.toLong).openOr(-1L))

  private var alternativeTemplate: Option[NodeSeq] = None

  private def container = s"#$uniqueId .cover-art-alternatives"

  /** Messages so far, latest first: render shows them too, as one may come before the first render */
  private var messages: List[String] = List.empty

  private def messageHtml(msg: String) = <p class="text-muted">{msg}</p>

  private def addMessage(msg: String) = {
    messages = msg :: messages
    Jq(Str(container)) ~> new JqAppend(messageHtml(msg))
  }

  override def localSetup() {
    super.localSetup()
    this ! DoLookup
  }

  def render: RenderOut =
    <span id={uniqueId}>{(".cover-art-alternatives *" #> ((ns: NodeSeq) => {
      alternativeTemplate = Some(ns)
      results.reverse.flatMap(thumbnailCss(_)(ns)) ++ messages.reverse.flatMap(messageHtml)
    })).apply(defaultHtml)}</span>

  override def lowPriority: PartialFunction[Any, Unit] = {
    case Result(response) =>
      results = response :: results
      alternativeTemplate.map(thumbnailCss(response)).foreach(ns =>
        partialUpdate((Jq(Str(ns.toString)) ~> JsFunc("appendTo", Str(container))) & Call("initLadda")))
    case NoResults => partialUpdate(addMessage("No cover art alternatives were found"))
    case CompliancePending => partialUpdate(addMessage("Compliance assessment is pending"))
    case Error(t) => partialUpdate(addMessage(ExceptionUtils.getRootCauseMessage(t)))
    case Finished =>
    case _: Compliancy[_] =>
  }
}
