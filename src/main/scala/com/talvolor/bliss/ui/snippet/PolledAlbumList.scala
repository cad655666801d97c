package com.talvolor.bliss.ui.snippet

import org.apache.commons.lang.exception.ExceptionUtils
import net.liftweb.http.js.JE.JsRaw
import net.liftweb.http.js.JsCmds.After
import net.liftweb.http.js.JsCmds.jsExpToJsCmd
import net.liftweb.http.SHtml
import net.liftweb.http.js.JsCmds
import xml.NodeSeq
import net.liftweb.http.js.JsCmd
import net.liftweb.http.RequestVar
import net.liftweb.util.Helpers._
import net.liftweb.http.S

protected trait PolledAlbumList {

  /**
   * Loads out the new list, watches out for modifications.
   */
  def liveList(html: NodeSeq): NodeSeq = {
    try {
      compliancyList.liveCompliancy ++ JsCmds.Script(callBackForUpdatesLater(System.currentTimeMillis))
    } catch {
      case f: Throwable =>
        <div class="alert alert-block alert-error fade in">
	            <h4 class="alert-heading">Error</h4>
	            <p class="exception">
	            {ExceptionUtils.getFullStackTrace(f)}
	            </p>
	        </div>
    }
  }

  //The current compliancy list, stored as a RequestVar so it's around for the AJAX requests when the modifications have to occur
  object compliancyList extends RequestVar[CompliancyList](loadCompliancyList)

  def loadCompliancyList: CompliancyList

  // Polls for compliancy updates again after five seconds
  private def callBackForUpdatesLater(since: Long): JsCmd = {
    After(new TimeSpan(5 * 1000), JsRaw(S.callOnce(SHtml.ajaxInvoke(() => updateCompliancy(since))._2.toJsCmd)))
  }

  private def updateCompliancy(timestamp: Long): JsCmd = {
    import net.liftweb.http.js.JsCmds._

    compliancyList.compliancySinceJs(timestamp) & callBackForUpdatesLater(System.currentTimeMillis)
  }
}
