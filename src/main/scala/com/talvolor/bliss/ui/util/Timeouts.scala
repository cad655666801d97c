/*
 * Runs a function on another thread and waits up to a timeout; on timeout it logs the message and
 * every thread's stack, then returns None instead of throwing.
 */
package com.talvolor.bliss.ui.util

import java.io.StringWriter
import java.util.concurrent.TimeoutException

import com.talvolor.concurrent.Threads
import org.apache.log4j.Logger

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future}

object Timeouts {

  def dumpThreadsIfTimeout[T](f: () => T, timeout: Duration, msg: String, logger: Logger): Option[T] =
    try {
      import com.talvolor.bliss.ui.model.Context._
      val future = Future { f() }
      // Only a timeout is caught: an exception thrown by f is rethrown here, and a timed-out
      // future keeps running.
      val result: T = Await.result(future, timeout)
      Some(result)
    }
    catch {
      case _: TimeoutException => {
        logger.error(msg)
        val sw = new StringWriter()
        Threads.writeAllThreadStacks(sw)
        logger.error(sw)
        None
      }
    }

}
