package com.talvolor.bliss.ui.snippet

import net.liftweb.util._
import scala.xml._
import Helpers._

case class PopoverIconTransforms(prefixSelector: String) {
  def setId(id: String) = {
    s"$prefixSelector [id]" #> id
  }

  def setHtml(isHtml: Boolean) = {
    s"$prefixSelector [data-html]" #> isHtml.toString
  }

  def setTitle(id: String, title: String) = {
    s"$prefixSelector [data-title]" #>
      (<span class="text-info"><strong>{title}</strong></span><button type="button" id="close" class="close" onclick={"$(&quot;#" + id + "&quot;).popover(&quot;hide&quot;);"}>&times;</button>)
  }

  def setContent(content: NodeSeq) = {
    s"$prefixSelector [data-content]" #> content
  }
}
