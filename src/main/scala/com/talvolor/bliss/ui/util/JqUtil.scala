/*
 * Builds Lift JavaScript commands that call jQuery effects and DOM methods on elements chosen by
 * id, by a comma-joined id list, or by any jQuery wrapper. Id-based helpers build a selector and
 * hand it to the wrapper-based overloads, so every effect goes through `~>` chaining on a `Jq`
 * expression.
 */
package com.talvolor.bliss.ui.util

import net.liftweb.http.js.JE._
import net.liftweb.http.js.JsCmds._
import net.liftweb.http.js.JsExp._
import net.liftweb.http.js._
import net.liftweb.http.js.jquery._
import net.liftweb.util.Helpers._

import scala.xml.NodeSeq

object JqUtil {

  /**
   * The "#" is added before encJs, so the whole selector is emitted as one escaped JavaScript
   * string; id "menu" yields the selector "#menu".
   */
  def jqId(id: String): net.liftweb.http.js.jquery.JqJE.Jq = new JqJE.Jq(new JE.JsRaw(("#" + id).encJs))

  val jqThis: net.liftweb.http.js.jquery.JqJE.Jq = new JqJE.Jq(new JE.JsRaw("this"))

  def fadeDivSlow(divId: String,
                  opacity: String,
                  callback: AnonFunc = AnonFunc(JsRaw(""))
                 ): JsCmd = fadeDivSlow(new JqJE.Jq(JsRaw(("#" + divId).encJs)), opacity, callback)

  def fadeDivsSlow(divIds: Iterable[String],
                   opacity: String,
                   callback: AnonFunc = AnonFunc(JsRaw(""))
                  ): JsCmd = fadeDivSlow(new JqJE.Jq(JsRaw(divIds.map(id => s"#$id").mkString(",").encJs)), opacity, callback)

  def fadeDivSlow(jquery: JqJE.Jq,
                  opacity: String,
                  callback: AnonFunc
                 ): JsCmd = jquery ~> JsFunc("fadeTo", "slow", opacity, callback)

  def fadeOut(jquery: JqJE.Jq, callback: AnonFunc): JsCmd = jquery ~> JsFunc("fadeOut", callback)

  def fadeOut(jquery: JqJE.Jq): JsCmd = jquery ~> JsFunc("fadeOut")

  def slideDown(jquery: JqJE.Jq): JsCmd = jquery ~> JsFunc("slideDown")

  def slideUp(jquery: JqJE.Jq): JsCmd = jquery ~> JsFunc("slideUp")

  def append(jquery: JqJE.Jq, content: NodeSeq): JsCmd = jquery ~> JsFunc("append", Str(content.toString))

  def replaceWith(jquery: JqJE.Jq, body: NodeSeq): JsCmd = jquery ~> JsFunc("replaceWith", Str(body.toString))

  def fadeHideAndRemove(jquery: JqJE.Jq): JsCmd =
    fadeHideAndRemove(jquery, Noop)

  /**
   * The extra command sits in the innermost callback, so it runs only after the element is
   * removed.
   */
  def fadeHideAndRemove(jquery: JqJE.Jq, extra: JsCmd): JsCmd = {
    fadeDivSlow(jquery, "0",
      // Once faded, hide the element, then remove it and run the extra command
      AnonFunc(
        jquery ~> JsFunc("hide", "slow",
          AnonFunc(
            jquery >> JqJE.JqRemove() & extra
          )
        )
      ))
  }

  def removeClass(jquery: JqJE.Jq, className: String): JsExp =
    jquery ~> JsFunc("removeClass", className)

  def pulse(jq: JqJE.Jq): JsExp =
    // Calling stop first halts any running animation before the colour is reset, and the
    // background then animates to white over 1500 milliseconds.
    jq ~>
      JsFunc("stop") ~>
      JsFunc("css", "background-color", "#FFDC73") ~>
      JsFunc("animate", JsObj("backgroundColor" -> "#FFFFFF"), Num(1500))

  def documentReady(cmd: JsCmd): JsExp =
    // The command is wrapped in an anonymous function so it runs when the document is ready rather
    // than at once.
    new JqJE.Jq(JsRaw("document")) ~>
      JsFunc("ready", AnonFunc(cmd))

  case class JQueryNodeSeq(ns: NodeSeq) extends JsExp with JQueryLeft with HtmlFixer {
    /**
     * The node sequence is passed through fixHtml with the name "NodeSeqDialog", and the result is
     * wrapped in a jQuery(...) call.
     */
    override def toJsCmd: String = "jQuery(" + fixHtml("NodeSeqDialog", ns) + ")"
  }

}
