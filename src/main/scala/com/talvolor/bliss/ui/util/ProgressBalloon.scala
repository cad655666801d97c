/*
 * Reports an execution's state in a tooltip beside the element with id divId. render schedules an
 * Ajax call to the server after one second. Each call reads the execution state: while it is in
 * progress, it schedules the next call; otherwise it shows the execution message, with a red
 * background on failure. The tooltip is built by calling qtip on the element with a hand-written
 * options object.
 */
package com.talvolor.bliss.ui.util

import net.liftweb.http.S.callOnce
import net.liftweb.http.SHtml.ajaxInvoke
import net.liftweb.http.js.JE.JsFunc
import net.liftweb.http.js.JE.JsRaw
import net.liftweb.http.js.JsCmd
import net.liftweb.http.js.jquery.JqJE.Jq
import net.liftweb.util.Helpers._
import net.liftweb.http.js.JsCmds._
import com.talvolor.bliss.model.Execution

class ProgressBalloon(execution: Execution, divId: String) {

  val tooltipTarget = Jq("#" + divId)

  val DEFAULT_BACKGROUND_COLOUR: String = "'#C1C1FF'"
  val FAILURE_BACKGROUND_COLOUR: String = "'#FF7171'"

  def render : JsCmd = callBackForUpdates()

  /**
   * message is encoded as a JavaScript string literal, while backgroundColour is spliced in raw
   * and must already carry its own quotes, as both colour constants do.
   */
  def callout(location: Jq, message: String, backgroundColour: String) = {
		val defaultCalloutOptions = """
			show: {
				ready: true 
			},
			hide: {
				when : {
					event: 'unfocus'
				}
			},
			position: { 
				corner: { 
					target: "bottomLeft", 
					tooltip: "topRight" 
				} 
			}, 
			style: { 
				'background-color': """ + backgroundColour + """,
				tip: { 
					corner: 'topRight'
				},
				width: {
					max: 300
				},
				border: {
					radius: 5,
					color: '#080879'
				}

			} """

   val titleOptions = """
   			title: {
				text: '&nbsp;',
				button: '<img src="/images/dialog-close.png" alt="Close"/>'
      		}"""
		    
		location ~> JsFunc("qtip", JsRaw("{ " + defaultCalloutOptions + ", content: { " + titleOptions + ", text: " + message.encJs + "} }"))
  }
  
  private def createCallout = {
	callout(tooltipTarget, "In progress...", DEFAULT_BACKGROUND_COLOUR)
  }

  private def updateCallout : JsCmd = {
    val message = execution.getMessage
    val state = execution.getState
    state match {
      case Execution.State.IN_PROGRESS => callBackForUpdates()
      case Execution.State.FAILURE => callout(tooltipTarget, execution.getMessage, FAILURE_BACKGROUND_COLOUR).cmd
      case Execution.State.SUCCESS => callout(tooltipTarget, execution.getMessage, DEFAULT_BACKGROUND_COLOUR).cmd
    }
  }

  private def callBackForUpdates() : JsCmd = {
    // callOnce lets each registered handler run only once, so every poll registers a new one.
    After(1000, JsRaw(callOnce(ajaxInvoke( () => updateCallout)._2).toJsCmd))
  }

}
