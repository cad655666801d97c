/*
 * Holds, per Lift session, the currently selected album compliancy, starting as null.
 */
package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.Compliancy
import net.liftweb._
import http._

object SelectedCompliancy extends SessionVar[Compliancy[Album]](null)
