/*
 * Runs policy responses for the UI in one of three ways: on the caller's thread, on a small thread
 * pool, or in a future whose outcome a later Ajax call collects. Every path goes through the
 * private single-argument execResponse, which turns any thrown error into a failed Execution, so
 * callbacks get a result rather than an exception. The before and after hooks run on the calling
 * thread. In the async paths, after runs as soon as the work is dispatched, without waiting for
 * the response.
 */
package com.talvolor.bliss.ui.model

import com.talvolor.bliss
import bliss.model.Execution
import bliss.music.conceptual
import conceptual.model.Compliancy
import bliss.model.Album
import bliss.music.policy.{FailedResponseExecution, Response}
import bliss.platform.activity.model.Activities
import bliss.ui.model.MusicModel
import bliss.ui.snippet.CompliancyDetail.showInProgress
import com.talvolor.util.ThreadFactories
import actors.Futures._

import java.util.concurrent.Executors._
import net.liftweb.http.SHtml
import net.liftweb.http.js.JE.JsRaw
import net.liftweb.common.Logger
import org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace
import org.apache.commons.lang.exception.ExceptionUtils.getStackTrace
import net.liftweb.http.js.JsCmd
import net.liftweb.http.S
import net.liftweb.http.js.JsCmds.jsExpToJsCmd
import net.liftweb.util.Helpers.TimeSpan
import net.liftweb.http.js.JsCmds.After
import net.liftweb.http.js.JsCmds.Alert

object Responses extends Logger {

  /**
   * At most four responses run at once. Further tasks wait in the fixed pool's unbounded queue.
   */
  val executor = newFixedThreadPool(4, ThreadFactories.daemonWithNameFormat("manual-response-thread-%d"))

  private def execResponse(response:Response):Execution = {
    try {
      PolicyCommandExecutor.executor.executeResponse(response, Activities.rootActivity(ActivityStream.activityStream), Platform.current)
    } catch {
      case t:Throwable => {
        error("Exception while executing "+response, t)
        FailedResponseExecution.message("Exception while executing "+response+"\n"+getFullStackTrace(t),t)
      }
    }
  }

  private def execResponse(response:Response, responseCallback:Execution=>Unit) {
    responseCallback(execResponse(response))
  }

  def execResponseAsync(before : () => Unit = () => {},
                   response:Response,
                   after : () => Unit = () => {},
                   responseCallback:Execution=>Unit = (exec) => {}) {
    before()
    // responseCallback runs on a pool thread, not on the caller's thread.
    executor.execute(new Runnable() {
      def run() {
        execResponse(response,responseCallback)
      }
    })
    after()
  }

  def execResponse[T](before : () => Unit = () => {},
                      response:Response,
                      after : () => Unit = () => {},
                      responseCallback:Execution=>T): T = {
    before()
    // after() runs before the callback's result is returned.
    val res = responseCallback(execResponse(response))
    after()
    res
  }

  def responseChosen(before : () => Unit = () => {},
                     compliancy:Compliancy[Album],
                     userResponse:Response,
                     after : () => Unit = () => {},
                     progId : String,
                     whenComplete: () => JsCmd) = {
    before()

    val futureA = future {
      try {
        // Only MusicModel.reevaluate can throw here, because execResponse already catches
        // failures; such an exception becomes Left, and Right("") marks success.
        execResponse(userResponse, responseCallback = (exec) => MusicModel.reevaluate(compliancy.getElement))
        Right("")
      } catch {
        case e => Left(e)
      }
    }

    def waitUntilReevaluatedThenRedirect() = {
      // This blocks the Ajax request until the future has finished.
      futureA() match {
        case Right("") => {
          whenComplete()
        }
        case Left(t) => {
          new Alert(getStackTrace(t))
        }
      }
    }

    // Shows the progress indicator, then after one second fires a single-use Ajax call that waits
    // for the future and runs whenComplete or alerts the stack trace.
    val js = showInProgress(progId) & After(new TimeSpan(1000), JsRaw(S.callOnce(SHtml.ajaxInvoke(waitUntilReevaluatedThenRedirect _))._2.toJsCmd))
    after()
    js
  }

}
