/*
 * Shows album scanning progress in a page's progress detail div and spinner through a Lift comet
 * actor, and lets the user start a rescan or a clear-and-rescan. render binds both buttons to ajax
 * calls that start the Platform work on a separate actor and push a status message, and it emits
 * an on-load script built from the current counts. An Update message re-armed every two seconds
 * reads the counts through doWithLatestCounts, getProgressUpdate decides whether the text changed,
 * stayed the same or should disappear, and renderUpdate pushes the matching partial update.
 * lastMsg, the last recorded counts, needsToFadeOut and suffix carry state between polls.
 */
package com.talvolor.bliss.ui.comet

import com.talvolor.bliss.ui.util._
import net.liftweb.json.Implicits._
import scala.collection.JavaConversions._
import scala.actors.Actor._
import _root_.scala.xml._
import _root_.net.liftweb.http._
import _root_.net.liftweb.util.Helpers._
import _root_.net.liftweb.util._
import _root_.net.liftweb.common._
import _root_.net.liftweb.http.js._
import _root_.net.liftweb.http.js.JsCmds._
import _root_.net.liftweb.http.js.jquery.JqJsCmds._
import _root_.net.liftweb.http.js.jquery.JqJE._
import _root_.net.liftweb.http.js.JE._
import _root_.net.liftweb.http.js.JsCmds.jsExpToJsCmd
import org.apache.log4j.Logger
import net.liftweb.json.JsonAST.{JField, JObject}
import com.talvolor.bliss.ui.model.{MusicModel, Compliancy, StorageBus, Platform, Configuration}

class Progress extends CometActor {
  val LOG = Logger.getLogger(classOf[Progress])
  var suffix: Option[String] = None
  var lastRecordedTotal: Int = 0
  var lastRecordedCompleted: Int = 0
  var needsToFadeOut = false
  var lastMsg = ""

  /**
   * Lift shuts this comet down once no page has used it for 30 seconds.
   */
  override def lifespan = Full(30 seconds)

  override def defaultPrefix = Full("progress")

  def render = {
    try {
      "#platformRescan [onclick]" #> SHtml.ajaxInvoke(() => {
        // When the library folder is missing, a popover naming the configured folder is shown
        // instead of scanning.
        if (Platform.musicLibraryExists) {
          // The rescan runs on its own actor, so the ajax call returns without waiting for it.
          actor {
            Platform.rescan
          }
          reRender();
          Noop & showInProgressMessage("Re-scanning...")
        } else {
          BootstrapUtils.showPopover("#platformRescan", JObject(List(JField("content", "The music folder '" + Configuration().library + "' does not exist"), JField("html", "true"))))
        }
      }) &
        "#platformClearRescan [onclick]" #> SHtml.ajaxInvoke(() => {clearAndRescanAndRedirect}) &
        "#progressBarScript" #> renderProgressOnInit
    } catch {
      case e: Throwable => LogUtils.logAndReturnThrowableInText(LOG, e)
    }
  }

  private def clearAndRescanAndRedirect: JsCmd = {
    actor {
      Platform.clearAndRescan;
    }
    reRender();
    // The page reloads 4000 ms later, after the clearing has been started in the background.
    val cmd = new After(TimeSpan(4000), JsRaw("window.location.reload()"))
    cmd & showInProgressMessage("Clearing database...")
  }

  def renderProgressOnInit =
    doWithLatestCounts(renderInit)

  /**
   * Initial script: changed text is shown and marks needsToFadeOut so a later idle poll fades it;
   * no text fades the elements at once.
   */
  private def renderInit(thisTotal: Int, thisCompleted: Int) = {
    def fadeOut = fadeTo("0", AnonFunc(JsRaw("")))
    val cmd = this.getProgressUpdate(thisTotal, thisCompleted) match {
      case ChangedText(newText) => {needsToFadeOut = true; SetHtml(Progress.DIV_PROGRESS_DETAIL, Text(newText))}
      case UnchangedText() => SetHtml(Progress.DIV_PROGRESS_DETAIL, Text(lastMsg))
      case NoText() => fadeOut
    }
    Script(JqOnLoad(cmd))
  }

  /**
   * Sends Update to this actor after 2000 ms; only one message is queued per call.
   */
  def schedule: Unit = ActorPing.schedule(this, Progress.Update, new TimeSpan(2000))

  // start the periodic progress updates
  schedule

  override def lowPriority : PartialFunction[Any, Unit] = {
    case Progress.Update => {
      try{
        doWithLatestCounts{renderUpdate}
      }
      catch {
        case e: Throwable => LogUtils.logAndReturnThrowableInText(LOG, e)
      }
      finally {
        // Each update re-arms the next one, even when an exception was thrown.
        schedule
      }
    }
  }

  /**
   * Counts are read once and passed to the closure, so the text and the stored counts agree.
   */
  private def doWithLatestCounts[T](renderClosure: (Int, Int) => T): T = {
    val thisTotal = MusicModel.size
    // Completed is derived, e.g. 120 albums with 20 pending gives "Scanned 100 of 120 albums".
    val thisCompleted = thisTotal - Compliancy.pendingProgressSize
    val result = renderClosure(thisTotal, thisCompleted)
    // These are stored after rendering, so the next poll compares against them and
    // showSuffixUntilFadeOut reuses the latest counts.
    lastRecordedTotal = thisTotal
    lastRecordedCompleted = thisCompleted
    result
  }

  abstract class ProgressUpdate
  case class ChangedText(text: String) extends ProgressUpdate
  case class UnchangedText() extends ProgressUpdate
  case class NoText() extends ProgressUpdate

  // Works out what the progress detail should show for the latest album counts
  private def getProgressUpdate(thisTotal: Int, thisCompleted: Int): ProgressUpdate = {
    def sendIfChanged(newMsg: String): ProgressUpdate = {
      if (lastMsg.equals(newMsg)) {
        UnchangedText()
      } else {
        lastMsg = newMsg
        ChangedText(newMsg)
      }
    }
    def blankLastMsgAndReturnNoText() = {
      lastMsg = ""
      NoText()
    }
    // Idle needs all albums done and counts unchanged since the last poll: 120 of 120 after a poll
    // of 110 of 120 still shows the count once more.
    if (thisCompleted >= thisTotal && thisCompleted == lastRecordedCompleted && thisTotal == lastRecordedTotal) {
      // Storage work still pending or busy is reported as a library scan.
      if (!StorageBus.hasPendingWork && !StorageBus.progressMonitor.isBusy) {
        if (Platform.progressMonitor.isBusy()) {
          // The first element of the first remaining work item becomes the message; with no items
          // the text is blanked.
          val newMsg = Platform.progressMonitor.getRemainingWork.headOption.map(tuple => tuple._1)
          newMsg.map(sendIfChanged(_)).getOrElse(blankLastMsgAndReturnNoText())
        } else {
          blankLastMsgAndReturnNoText()
        }
      } else {
        sendIfChanged("Scanning music library")
      }
    } else {
      sendIfChanged(Progress.WORK_VERB + " " + thisCompleted + " of " + thisTotal + " albums")
    }
  }

  private def renderUpdate(thisTotal: Int, thisCompleted: Int) = {
    val possibleUpdate = getProgressUpdate(thisTotal, thisCompleted)
    possibleUpdate match {
      case ChangedText(newText) => {
        showInProgressMessage(newText)
      }
      case NoText() => {
        // The fade is sent only once per visible message, since needsToFadeOut is cleared after
        // it.
        if (needsToFadeOut) {
          suffix = None;
          partialUpdate(fadeTo("0", AnonFunc(JsRaw(""))))
          needsToFadeOut = false
        }
      }
      case UnchangedText() => Unit /* by definition do nothing */
    }

  }

  /**
   * Any suffix is appended, the elements are made opaque, and the next idle poll is allowed to
   * fade them.
   */
  private def showInProgressMessage(msg: String) {
    partialUpdate(SetHtml(Progress.DIV_PROGRESS_DETAIL, Text(msg + suffix.getOrElse(""))) &
      fadeTo("1", AnonFunc(JsRaw(""))))
    needsToFadeOut = true;
  }

  /**
   * The suffix stays until renderUpdate fades out and clears it.
   */
  private def showSuffixUntilFadeOut(msg: String) {
    suffix = Some(msg)
    val msgWithSuffix = Progress.WORK_VERB + " " + lastRecordedCompleted + " of " + lastRecordedTotal + " albums";
    showInProgressMessage(msgWithSuffix)
  }

  private def divProgress = new Jq(JsRaw(("#" + Progress.DIV_PROGRESS).encJs))

  /**
   * The detail div and the spinner always fade together.
   */
  private def fadeTo(opacity: String, callback: AnonFunc): JsCmd = JqUtil
    .fadeDivsSlow(Progress.DIV_PROGRESS_DETAIL :: Progress.ProgressSpinner :: Nil, opacity, callback);

  private def showSlow(id: String) = Show(id, TimeSpan(1000))

  private def show(id: String) = Show(id)

  private def showDetailSlow = showSlow(Progress.DIV_PROGRESS_DETAIL)

  private def setDetail(msg: String): JsCmd = showDetailSlow & SetHtml(Progress.DIV_PROGRESS_DETAIL, Text(msg));
}

object Progress {
  val WORK_VERB = "Scanned"
  val TYPE = "Progress"
  val DIV_PROGRESS = "progressBarDiv";
  val DIV_PROGRESS_DETAIL = "progressBarDetailDiv";
  val ProgressSpinner = "progressBarDetailImg"
  val CLASS_BUTTON_PRESSED = "button-pressed";
  val CLASS_BUTTON_DISABLED = "button-disabled";

  /**
   * Message that drives each periodic poll in lowPriority.
   */
  case object Update
}
