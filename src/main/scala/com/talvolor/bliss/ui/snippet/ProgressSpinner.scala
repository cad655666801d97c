/*
 * Fills the children of elements with class progressSpinner with an in-progress image, and builds
 * JavaScript commands that slowly fade an element in or out by id.
 */
package com.talvolor.bliss.ui.snippet

import net.liftweb.http.js.JsCmd
import com.talvolor.bliss.ui.util.JqUtil
import net.liftweb.util.Helpers._

class ProgressSpinner {

  import CompliancyDetail.IN_PROGRESS_IMG

  def spinner = ".progressSpinner *" #> IN_PROGRESS_IMG

}

object ProgressSpinner{

  def fadeIn(id:String):JsCmd= JqUtil.fadeDivSlow(id, "1.0")
  def fadeOut(id:String):JsCmd= JqUtil.fadeDivSlow(id, "0")

}
