package com.talvolor.bliss.ui.util

import org.apache.log4j.Logger
import scala.xml.Text
import java.io.PrintWriter
import java.io.StringWriter

object LogUtils {

  /**
   * Logs a throwable at WARN level and returns the
   * stack trace as a text
   */
  def logAndReturnThrowableInText(log: Logger, t: Throwable): Text = {
    log.warn("Initial render threw an exception", t)
    val stringWriter: StringWriter = new StringWriter
    // printStackTrace writes the trace with its causes into the buffer, which becomes the returned
    // text.
    t.printStackTrace(new PrintWriter(stringWriter))
    Text("Initial render threw an exception: " + stringWriter.toString)
  }

}
