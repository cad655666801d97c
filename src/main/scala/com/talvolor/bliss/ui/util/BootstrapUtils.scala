package com.talvolor.bliss.ui.util

import net.liftweb.http.js.JE.JsRaw
import net.liftweb.json.JsonAST

import scala.xml.NodeBuffer

object BootstrapUtils {
  def popoverTitleWithCloseButton(jqSelector: String): NodeBuffer = new NodeBuffer()
    .&+(<span class="text-info">
      <strong>Failure</strong>
    </span>)
    .&+(<button type="button" id="close" class="close" onclick={s"$$('$jqSelector').popover('hide');"}>&times;</button>)

  def showPopover(jqSelector: String) = {
    JsRaw(s"$$('$jqSelector').popover('show');").cmd
  }

  def showPopover(jqSelector: String, options: JsonAST.JObject) = {
    import net.liftweb.json.JsonAST._
    import net.liftweb.json.Printer.compact
    JsRaw(s"$$('$jqSelector').popover(${compact(render(options))}).popover('show');").cmd
  }
}
