package com.talvolor.bliss.ui.comet

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.{Compliancy, ComplianceProgress}
import com.talvolor.bliss.ui.model.MusicModel
import net.liftweb.common.Full
import net.liftweb.http.js.JE.{Call, JsFunc, Str}
import net.liftweb.http.js.JsCmd
import net.liftweb.http.js.JsCmds.jsExpToJsCmd
import net.liftweb.http.js.jquery.JqJE.{Jq, JqAppend}
import net.liftweb.http.{RenderOut, SHtml, TransientRequestVar}
import net.liftweb.util.{ActorPing, ClearClearable}
import net.liftweb.util.Helpers._
import org.apache.commons.lang.exception.ExceptionUtils
import scala.xml.NodeSeq

class ChangeCoverArt extends AbstractCoverArtAlternatives {

    override def lifespan = Full(30 seconds)

    object compliancy extends TransientRequestVar[Option[Compliancy[Album]]](name.map(nameString => MusicModel.getCompliancy(nameString.toLong)).open_!)

    lazy val registerWith = name.map(nameString => new CompliancyListener(nameString.toLong)).open_!

    var isQuerying: Boolean = false

    var coverArtAlternativesDiv: Option[NodeSeq] = None

    private def initLadda = Call("initLadda")

    private def addResult(ns: NodeSeq) = {
        new Jq(Str(ns.toString)) ~>
            new JsFunc("hide") ~>
            new JsFunc("appendTo", Str(".cover-art-alternatives")) ~>
            new JsFunc("fadeIn")
    }

    private def fadeOutInProgress = new Jq(Str(".span-refresh-progress")) ~> new JsFunc("fadeOut")

    private def enableRefreshButton = new Jq(Str(".btn-refresh")) ~> new JsFunc("prop", Str("disabled"), false)

    private def completedQuery: JsCmd = enableRefreshButton & fadeOutInProgress

    override def lowPriority: PartialFunction[Any, Unit] = {
        case BeginLookup =>
            isQuerying = true
            reRender()
            ActorPing.schedule(this, DoLookup, 100L)
        case Result(response) =>
            results = response :: results
            coverArtAlternativesDiv
                .map(ns => thumbnailCss(response)(ns))
                .foreach(thumbnailNodeSeq => partialUpdate(addResult(thumbnailNodeSeq) & initLadda))
        case CompliancePending =>
            partialUpdate(addMessage("Compliance assessment is pending. Press Refresh to try again once complete"))
        case NoResults =>
            isQuerying = false
            partialUpdate(completedQuery & addMessage("No cover art alternatives were found"))
        case Error(t) =>
            isQuerying = false
            partialUpdate(completedQuery & addMessage(ExceptionUtils.getRootCauseMessage(t)))
        case Finished =>
            isQuerying = false
            partialUpdate(completedQuery & initLadda)
        case _: Compliancy[Album] =>
            reRender(false)
    }

    private def addMessage(msg: String) = {
        val jq: Jq = Jq(Str(".cover-art-alternatives"))
        jq ~> new JqAppend( <div class="col-md-12"><p>{msg}</p></div> )
    }

    def render: RenderOut = {
        def renderCompleted() = {
            ( if (isQuerying) {
                ".btn-refresh [disabled]" #> "disabled"
            } else {
                ".span-refresh-progress" #> ClearClearable &
                    ".btn-refresh [onclick]" #> SHtml.ajaxInvoke(() => {
                        //disable the refresh button whilst querying
                        isQuerying = true
                        results = List.empty
                        reRender()
                        this ! BeginLookup
                    } )
            } ) &
                ".cover-art-alternatives *" #> ((ns: NodeSeq) => {
                    coverArtAlternativesDiv = Some(ns)
                    results.map(thumbnailCss(_)).map( ( css ) => css(ns) )
                } )
        }

        compliancy.is.map( (comp: Compliancy[Album]) => {
            comp.getCompliance.getProgress match {
                case ComplianceProgress.PENDING =>
                    ".btn-refresh [disabled]" #> "disabled" &
                        ".span-refresh-progress" #> "Assessment is currently ongoing. Press \"Refresh alternatives\" once complete to review alternative art." &
                        ".btn-refresh [onclick]" #> SHtml.ajaxInvoke(() => {
                            //disable the refresh button whilst querying
                            isQuerying = true
                            results = List.empty
                            reRender()
                            this ! BeginLookup
                        } ) &
                        ".cover-art-alternatives *" #> NodeSeq.Empty
                case _ =>
                    renderCompleted()
            }
        } ).getOrElse(ClearClearable): net.liftweb.util.CssSel
    }

    ActorPing.schedule(this, BeginLookup, 100L)

}
