package com.talvolor.bliss.ui.model

import scala.collection.JavaConversions.asScalaBuffer
import com.talvolor.bliss.music.policy2.PerFixLicensedPolicyCommandExecutor
import com.talvolor.bliss.music.conceptual.model.ComplianceUpdate

object PolicyCommandExecutor {

	/**
	 * Looked up in the servlet context on every call, so nothing is cached here.
	 */
	def executor: PerFixLicensedPolicyCommandExecutor = Context.get[PerFixLicensedPolicyCommandExecutor](Context.POLICY_CMD_EXECUTOR_SERVLET_CONTEXT_ATTRIBUTE).openOrThrowException("No policy command executor in the servlet context")
	def clearDeferred = executor.clearDeferred()
	def deferredCommands: Seq[ComplianceUpdate[_]] = asScalaBuffer(executor.getDeferred())
}
