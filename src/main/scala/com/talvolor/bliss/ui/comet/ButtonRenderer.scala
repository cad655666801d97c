package com.talvolor.bliss.ui.comet

import com.talvolor.bliss.model.Execution
import com.talvolor.bliss.music.policy.{AggregateFailedResponseExecution, FailedResponseExecution}
import com.talvolor.bliss.ui.util.BootstrapUtils.popoverTitleWithCloseButton
import net.liftweb.util.CssSel
import net.liftweb.util.Helpers._

import scala.collection.JavaConverters._

/**
 * Renders button for an Execution
 * Knows what CSS classes to add to represent success or failure of execution
 * Also sets up the popover
 *
 * @param btnSelector the selector to select button
 * @param selectorToClose the selector for confirmation box to be shown from the bootstrap popover
 */
class ButtonRenderer(btnSelector: String, selectorToClose: String) {
  def renderFailure(exec: Execution): CssSel =
    s"$btnSelector *" #> "Failure" & //content
    s"$btnSelector [title]" #> (None: Option[String]) & //remove title
    s"$btnSelector [data-html]" #> "true" &
    s"$btnSelector [data-title]" #> popoverTitleWithCloseButton(selectorToClose).mkString &
    s"$btnSelector [data-placement]" #> "auto" &
    s"$btnSelector [class+]" #> "btn-danger disabled" & //clicking on a failed button doesn't do anything now
    (exec match {
      case failed: AggregateFailedResponseExecution[_] =>
        s"$btnSelector [data-content]" #> failed.getMessages.asScala.map(msg => <li>{msg}</li>).toSeq.mkString
      case failed: FailedResponseExecution =>
        s"$btnSelector [data-content]" #> failed.getMessage
    })
  def renderSuccess(exec: Execution): CssSel =
    s"$btnSelector *" #> "Success" & //content
    s"$btnSelector [class+]" #> "btn-success disabled"//clicking on a success button doesn't do anything now
  def renderInProgress =
    s"$btnSelector [class+]" #> "disabled" & //clicking on a in progress button doesn't do anything now
    s"$btnSelector [disabled]" #> "disabled" //make it clear it cannot be clicked
}
