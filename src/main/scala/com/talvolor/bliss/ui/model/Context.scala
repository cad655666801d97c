/*
 * Looks up shared objects that the servlet container stores as context attributes under the fixed
 * key names below, and supplies one shared execution context for futures.
 */
package com.talvolor.bliss.ui.model

import java.util.concurrent.Executors

import net.liftweb.common.{Box, Empty}
import net.liftweb.http.LiftRules
import net.liftweb.http.provider.servlet.HTTPServletContext

import scala.concurrent.{ExecutionContext, ExecutionContextExecutor}

/**
  * The lift application context.
  */
object Context {
  val LICENCE_STORE_SERVLET_CONTEXT_ATTRIBUTE = "licenceStore"
  val POLICY_CMD_EXECUTOR_SERVLET_CONTEXT_ATTRIBUTE = "policyCmdExecutor"
  val CONFIGURATION_CLIENT_SERVLET_CONTEXT_ATTRIBUTE = "configClient"
  val UPDATER_CONTEXT_ATTRIBUTE = "updater"
  val UI_PORT_CONTEXT_ATTRIBUTE = "uiPort"
  val DEBUG_PORT_CONTEXT_ATTRIBUTE = "debugPort"
  val REGEX_RULE_SCRIPTS_ATTRIBUTE = "regexRuleScripts"
  val CAL_FACTORY_CONTEXT_ATTRIBUTE = "calFactory"

  def available: Boolean = Configuration.available

  /**
   * Returns Empty when Lift is not running on a servlet context; the cast is unchecked because of
   * erasure, so a wrong T only fails where the value is used.
   */
  def get[T](name: String): Box[T] = LiftRules.context match {
    case ctx: HTTPServletContext => ctx.attribute(name).map(_.asInstanceOf[T])
    case _ => Empty
  }

  /**
   * Five fixed threads shared by every importer of this implicit.
   */
  implicit val ec: ExecutionContextExecutor = ExecutionContext.fromExecutor(Executors.newFixedThreadPool(5))
}
