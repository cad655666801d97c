/*
 * Builds a Lift CSS selector that binds one checkbox to a callback, which runs on form submit and,
 * via ajax, on each click.
 */
package com.talvolor.bliss.ui.util

import net.liftweb.http.SHtml
import net.liftweb.http.js.JE.JsRaw
import net.liftweb.util.CssSel

object CssSels {
  import net.liftweb.util.Helpers._

  def checkbox(cssSel: String, defaultVal: Boolean, update: Boolean => net.liftweb.http.js.JsCmd) :CssSel = {
    // A ticked box submits "on", so only that value maps to true; the checked attribute is set
    // only when defaultVal is true.
    cssSel #> SHtml.onSubmit(chkboxVal => update(chkboxVal.toLowerCase() == "on")) &
      s"$cssSel [checked]" #> Option(defaultVal).filter(isChecked => isChecked).map(_ => "checked") &
      s"$cssSel [onclick]" #> SHtml.ajaxCall(JsRaw("this.checked"), (checked: String) => update(checked.toBoolean)).toJsCmd
  }
}
