/*
 * Polls licence state every 3.5 seconds and re-renders the page only when something changed. Each
 * Update compares the enabled flag and remaining count with the last seen values, re-renders on a
 * difference, then schedules the next Update, continuing a chain started in the constructor.
 */
package com.talvolor.bliss.ui.comet

import net.liftweb
import liftweb.http._
import liftweb.common._
import liftweb.util._
import liftweb.util.Helpers._
import com.talvolor.bliss.ui.util._
import com.talvolor.bliss.ui.model._
import org.apache.log4j.Logger
import scala.xml.{Text}

class FixesCounterActor extends CometActor {
  val LOG = Logger.getLogger(classOf[FixesCounterActor])

  var lastRemainingFixes: String = _

  var lastEnabled: Boolean = _

  schedule

  lastRemainingFixes = FixesCounter.FIXES_COUNTER_INITIAL_VAL
  lastEnabled = isEnabled

  /**
   * Lift discards the actor after 120 seconds with no page attached.
   */
  override def lifespan = Full(120 seconds)

  def render: RenderOut = {
    try {
      ".fixes-link [class]" #> initFixesDivClass &
      "h1 *" #> remainingFixesText
    } catch {
      case t: Throwable => LogUtils.logAndReturnThrowableInText(LOG, t)
    }
  }

  private def initFixesDivClass: String = {
    // When disabled, the link gets the invisible class rather than being removed.
    if (lastEnabled) "remaining_fixes"
    else "remaining_fixes invisible"
  }

  private def remainingFixesText = Text(LicenceStore.remainingLicences)

  case object Update

  private def remainingFixes = LicenceStore.remainingLicences

  // schedule an update in 3.5 seconds
  def schedule: Unit = Schedule.schedule(this, Update, new TimeSpan(3500))

  def isEnabled: Boolean = Configuration().library != null && Configuration().library.size > 0

  override def lowPriority: PartialFunction[Any, Unit] = {
    case Update => {
      try {
      val thisRemainingFixes = remainingFixes
      val thisEnabled = isEnabled
      // Count changes are ignored while disabled.
      if(thisEnabled != lastEnabled) {
        lastEnabled = thisEnabled
        reRender()
      } else if (thisEnabled) {
        if(lastRemainingFixes != thisRemainingFixes) {
          lastRemainingFixes = thisRemainingFixes
          reRender()
        }
      }

      // Stored even when disabled, so re-enabling does not trigger a second render for a stale
      // count.
      lastRemainingFixes = thisRemainingFixes
      schedule
      } catch {
        case e : Throwable => LogUtils.logAndReturnThrowableInText(LOG, e)
      }
    }
  }
}
