/*
 * Lift snippet that fills a debug-archive link with the request's host and the platform debug
 * port, and shows that port.
 */
package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.ui.model.Platform
import net.liftweb.http.S
import net.liftweb.util.Helpers._

class Help {

	def debugArchiveLink = {

		".debugArchiveLink [href]" #> s"http://${S.hostName}:${Platform.getDebugPort}/debug" &
			".debugPort *" #> Platform.getDebugPort
	}
}
