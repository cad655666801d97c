package com.talvolor.bliss.ui.comet

import java.util.concurrent.Semaphore

import com.talvolor.bliss.platform.model.Updater.UpdateListener
import com.talvolor.bliss.ui.model.Updater
import com.talvolor.bliss.ui.model.Context.ec
import com.talvolor.bliss.ui.util.LogUtils
import net.liftweb.common.Full
import net.liftweb.http.{CometActor, RenderOut}
import net.liftweb.http.SHtml.ajaxInvoke
import net.liftweb.http.js.JsExp
import net.liftweb.http.js.JE.JsFunc
import net.liftweb.http.js.JsCmds.{After, Noop, RedirectTo, jsExpToJsCmd}
import net.liftweb.http.js.jquery.JqJE.{Jq, JqAppend, JqCss}
import net.liftweb.util.ClearClearable
import net.liftweb.util.Helpers._
import org.apache.log4j.Logger

class Update extends CometActor {
  val LOG = Logger.getLogger(classOf[Update])

  override def lifespan = Full(2 minutes)

  override def defaultPrefix = Full("update")

  var lastPercentageDone = 0

  def render: RenderOut = try {
    ".current-version" #> Updater.currentVersion.getAsString &
      (if (updateAvailable) ".on-current-version" #> ClearClearable
      else ".more-recent-available" #> ClearClearable) &
      ".available-version" #> Updater.availableVersion.getAsString &
      ".btn-update [onclick]" #> ajaxInvoke(() => {
         this ! DoUpdate
         Noop
      })
  } catch {
    case t: Throwable =>
      LogUtils.logAndReturnThrowableInText(LOG, t)
  }

  private def updateAvailable: Boolean = {
    Updater.currentVersion.earlierThan(Updater.availableVersion)
  }

  override def lowPriority: PartialFunction[Any, Unit] = {
    case DoUpdate =>
      scala.concurrent.Future {
         partialUpdate(
           updateMessage("<i class=\"fa fa-circle-o-notch fa-spin\"></i> Starting download and install. Go and brew a coffee!")
         )

        try {
          Updater.update(new UpdateListener {
            override def downloadSize(totalSize: Int): Unit = {
            }

            override def downloaded(size: Int): Unit = {
            }

            override def uiStopping(uiClosedSemaphore: Semaphore): Unit = {
              try {
                partialUpdate(After(10000, RedirectTo("/")))
                // The browser fetches this and the completion message at its next poll, a moment later.
                Thread.sleep(2000)
              } finally {
                uiClosedSemaphore.release()
              }
            }

            override def downloadComplete(): Unit = {
              Update.this ! Done
            }

            override def updateFailed(reason: String): Unit = {
              Update.this ! Failed(reason)
            }
          })
        } catch {
          case t: Throwable =>
            t.printStackTrace()
            LogUtils.logAndReturnThrowableInText(LOG, t)
            Update.this ! Failed(t.toString)
        }
      }

    case InstallingBundle =>
      partialUpdate(
        updateProgressPercent(80) &
        updateMessage("<i class=\"fa fa-circle-o-notch fa-spin\"></i> Installing...")
      )

    case Failed(reason: String) =>
      partialUpdate(
        updateMessage("Update failed :(") &
        appendFailure(reason)
      )

    case Done =>
      partialUpdate(
        updateProgressPercent(100) &
        updateMessage("Update complete! bliss is now restarting...")
      )
  }

  private def appendFailure(msg: String): JsExp = {
    failureReason ~> JqAppend(
      <div class=" alert alert-danger">
        <pre class="pre-scrollable">{msg}</pre>
      </div>
    )
  }

  private def updateMessage(msg: String): JsExp = {
    message ~> JsFunc("html", msg)
  }

  private def updateProgressPercent(percent: Int): JsExp = {
    Jq(".progress-bar") ~> JqCss("width", percent + "%")
  }

  private def message = Jq(".progress-bar")
  private def failureReason = Jq("div.failureReason")

  case class DoUpdate()
  case class InstallingBundle()
  case class Failed(reason: String)
  case class Done()
}

object Update
