package com.talvolor.bliss.ui.model

import scala.collection.JavaConversions.asScalaBuffer
import com.talvolor.bliss.music.policy2.PerFixLicensedPolicyCommandExecutor
import com.talvolor.bliss.music.conceptual.model.ComplianceUpdate

object PolicyCommandExecutor {

	/**
	 * Looked up through the bundle context on every call, so nothing is cached here.
	 */
	def executor: PerFixLicensedPolicyCommandExecutor = OsgiService.getService(classOf[PerFixLicensedPolicyCommandExecutor])
	def clearDeferred = executor.clearDeferred()
	def deferredCommands: Seq[ComplianceUpdate[_]] = asScalaBuffer(executor.getDeferred())
}
