package com.talvolor.bliss.ui.util

import org.apache.log4j.Logger

/**
 * Simple mixin to help with the log4j logging.
 */
trait Loggable {

  /**
   * Java reflection is used to automatically initialise the logger name,
   * so that we can then initialise the logger instance.
   *
   * The logger itself is evaluated lazily, so it is only created if it is
   * actually used.
   */
  val loggerName = getClass.getName
  /**
   * getClass gives the runtime class, so each mixing class logs under its own name, not Loggable.
   */
  lazy val logger = Logger.getLogger(loggerName)

}
