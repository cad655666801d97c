/*
 * Broadcasts a response's progress to Lift listeners, reusing one actor per response description;
 * messages passed to the actor become listener updates.
 */
package com.talvolor.bliss.ui.comet

import net.liftweb._
import actor._
import http._
import com.talvolor.bliss.model.Execution
import com.talvolor.bliss.music.policy.Response

class ResponseManager(response: Response) extends LiftActor with ListenerManager {
  def createUpdate = null

  override def lowPriority = {
    case ResponseManager.ResponseQueued() => updateListeners(ResponseProgress.Queued)
    case ResponseManager.ResponseInProgress() => updateListeners(ResponseProgress.InProgress)
    // Completion sends listeners the Execution itself, whereas the two earlier stages send
    // ResponseProgress markers.
    case ResponseManager.ResponseComplete(execution) => updateListeners(execution)

  }
}

object ResponseManager {
  // One shared manager per response, keyed by the response description
  private var managers: Map[String, ResponseManager] = Map.empty;

  /**
   * Builds a manager with no response and never stores it in the shared map.
   */
  def apply(): ResponseManager = new ResponseManager(null);

  def apply(response: Response): ResponseManager = synchronized {
    // Responses with equal descriptions get the same manager, so their listeners receive each
    // other's updates.
    val mngr = managers.get(response.getDescription).getOrElse(new ResponseManager(response))
    managers = managers + (response.getDescription -> mngr)
    mngr
  }

  case class ResponseQueued()

  case class ResponseInProgress()

  case class ResponseComplete(exec: Execution)

}
