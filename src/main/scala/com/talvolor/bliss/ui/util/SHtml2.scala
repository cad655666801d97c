package com.talvolor.bliss.ui.util

import scala.xml.{NodeSeq, Text}
import _root_.net.liftweb.http.js.JsCmds._
import _root_.net.liftweb.http.js.{JsCmds, JE, JsCmd}
import _root_.net.liftweb.http.{S, SHtml}
import net.liftweb.http.js.jquery.JqJsCmds
import com.talvolor.bliss.ui.snippet.CompliancyDetail
import net.liftweb.http.SHtml.ElemAttr
import net.liftweb.http.js.jquery.JqJE.Jq
import net.liftweb.util.Helpers
import net.liftweb.util.Helpers._

/**
 * Provides a set of helper methods for generating high-level content elements
 */
object SHtml2 {
  /**
   * Provide ajax-editable content: a display view with an edit button, swapped with an ajax edit form
   */
  def ajaxEditable(displayContents: => NodeSeq, editForm: => NodeSeq, onSubmitClick: JsCmd = Noop, onSubmit: () => JsCmd,
                  editLabel: String = S.?("edit"), okLabel: String = S.?("ok"), cancelLabel: String = S.?("cancel")): NodeSeq = {
    val divName = Helpers.nextFuncName
    val dispName = divName + "_display"
    val editName = divName + "_edit"

    def displayMarkup: NodeSeq =
      displayContents ++ Text(" ") ++
        (<input value={editLabel} type="button" onclick={setAndSwap(editName, editMarkup, dispName).toJsCmd + " return false;"} class={CompliancyDetail.buttonClass._2}/>)

    def editMarkup: NodeSeq = {
      val formData = editForm ++
        (SHtml.ajaxSubmit(okLabel, () => Noop, ("class", CompliancyDetail.buttonClass._2)) % ("onclick" -> onSubmitClick.toJsCmd)) ++
        SHtml.hidden(onSubmit) ++
        (<input type="button" onclick={swapJsCmd(dispName, editName).toJsCmd + " return false;"} value={cancelLabel} class={CompliancyDetail.buttonClass._2}/>)

      SHtml.ajaxForm(formData, Noop, setAndSwap(dispName, displayMarkup, editName))
    }

    def swapJsCmd(show: String, hide: String): JsCmd = JqJsCmds.Show(show) & JqJsCmds.Hide(hide)

    def setAndSwap(show: String, showContents: => NodeSeq, hide: String): JsCmd =
      SHtml.ajaxCall(JE.Str("ignore"), (ignore) => JsCmds.SetHtml(show, showContents))._2.cmd & swapJsCmd(show, hide)

    <div>
      <div id={dispName}>
        {displayMarkup}
      </div>
      <div id={editName} style="display: none;">
        {editMarkup}
      </div>
    </div>
  }

  /**
   * Add a dynamic comet actor
   *
   * @param appendTo - the element where the comet content needs to be added
   * @param nodeSeq - the comet node sequence
   * @param idInspector - extracts the comet id from the rendered content
   *
   * @return - a JsCmd that can be passed along in an Ajax or Comet relation
   */
  def addDynamicComet(appendTo: Jq, nodeSeq: NodeSeq, idInspector: NodeSeq => NodeSeq): JsCmd = {
    val html = S.eval(nodeSeq)
    val cometId = html.map(idInspector)
    val cleanedHtmlAsString = html.openOr(NodeSeq.Empty).toString.encJs
    val addChatbox: String = appendTo.toJsCmd + ".append(%s)".format(cleanedHtmlAsString)
    (JE.JsRaw("lift_toWatch['%s'] = '%s'".format(cometId.toOption.getOrElse("default-id"), Helpers.nextNum)).cmd &
      JE.JsRaw("console.log(lift_toWatch)").cmd &
      JE.JsRaw(addChatbox).cmd)
  }

  /**
   * An "A" tag that invokes jsFunc on the server on the first click only,
   * after which the link is marked disabled.
   */
  def aClickOnce(jsFunc: () => JsCmd, body: NodeSeq, attrs: Seq[ElemAttr]): scala.xml.Elem =
    attrs.foldLeft(<a onclick={clickOnceCmd(jsFunc).toJsCmd}>{body}</a>)((soFar, attr) => attr(soFar))

  /**
   * Prevents the event if the current element is disabled, otherwise disables it and invokes jsFunc via ajax.
   */
  def clickOnceCmd(jsFunc: () => JsCmd): JsCmd = {
    import JE._
    JsIf(JqUtil.jqThis ~> JsFunc("hasClass", "disabled"),
         JsRaw("event.preventDefault()"),
         JqUtil.jqThis ~>
           JsFunc("toggleClass", "disabled", "true") +
           SHtml.ajaxInvoke(jsFunc)._2)
  }

  def linkSrc(to: String, func: () => Any): String = SHtml.link(to, func, NodeSeq.Empty).attribute("href").get.text
}
