package com.talvolor.bliss.ui.util

import net.liftweb.http.SHtml
import net.liftweb.http.js.JE.JsRaw
import net.liftweb.http.js.JsCmd
import net.liftweb.http.js.JsCmds.SetHtml
import net.liftweb.util.Helpers._

import scala.xml.Elem

/**
 * A text field suggesting values as the user types: the suggestions for the current text are
 * fetched by ajax into the field's datalist.
 */
object AutoComplete {

  val MAX_SUGGESTIONS = 10

  def apply(start: String, options: (String, Int) => Seq[String], onSubmit: String => JsCmd, attrs: (String, String)*): Elem = {
    val listId = nextFuncName
    val suggest = SHtml.ajaxCall(JsRaw("this.value"), current =>
      SetHtml(listId, options(current, MAX_SUGGESTIONS).map(option => <option value={option}/>)))._2
    val field = SHtml.text(start, onSubmit, "list" -> listId, "autocomplete" -> "off", "oninput" -> suggest.toJsCmd)
    <span>{attrs.foldLeft(field)(_ % _)}<datalist id={listId}/></span>
  }
}
