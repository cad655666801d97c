/*
 * Relays compliancies from MusicModel for the given id: each callback value is sent to this actor,
 * which pushes it to the Lift listeners; shutdown unregisters the callback.
 */
package com.talvolor.bliss.ui.comet

import com.talvolor.bliss.music.conceptual.model.Compliancy
import net.liftweb.actor.LiftActor
import com.talvolor.bliss.ui.model.MusicModel
import net.liftweb.http.ListenerManager

/**
 * Listens for compliancies
 */
class CompliancyListener(id: Long) extends LiftActor with ListenerManager {
  def createUpdate = "placeholder"

  override def lowPriority: PartialFunction[Any, Unit] = {
    case compliancy: Compliancy[_] => updateListeners(compliancy)
  }

  /**
   * Registration happens during construction, and shutdown needs the returned handle.
   */
  private val listener = MusicModel.addCompliancyListener(this ! _, id)

  def shutdown {
    MusicModel.removeCompliancyListener(listener)
  }
}
