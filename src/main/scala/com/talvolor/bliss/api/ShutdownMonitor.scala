/*
 * Runs an OSGi component as a daemon thread that listens for commands on a loopback server socket
 * on port 3223. It accepts one connection at a time and reads its first line. The line "shutdown"
 * calls platform.shutdown(); any other line is logged and printed. setPlatform must have injected
 * the platform before a shutdown command arrives. Deactivation clears the loop flag and closes the
 * socket, which ends the blocked accept.
 */
package com.talvolor.bliss.api

import java.io.{BufferedReader, IOException, InputStreamReader}
import java.net.{InetAddress, ServerSocket, Socket, UnknownHostException}

import aQute.bnd.annotation.component.{Activate, Component, Deactivate, Reference}
import com.talvolor.bliss.api.ShutdownMonitor.{CMD_SHUTDOWN, LOG}
import com.talvolor.bliss.main.Platform
import org.apache.log4j.Logger
import org.osgi.framework.BundleContext

@Component(immediate = true)
class ShutdownMonitor() extends Thread {
  var platform: Platform = null

  var socket: ServerSocket = null

  /**
   * Volatile because the deactivating thread writes it while the accept loop reads it.
   */
  @volatile var shouldWait: Boolean = true

  @Activate
  def activate(context: BundleContext) {
    setDaemon(true)
    setName(getClass.getSimpleName)

    try {
      // Listen on the loopback interface only, with a backlog of one connection
      this.socket = new ServerSocket(3223, 1, InetAddress.getByName("127.0.0.1"))
      // The thread starts only after the socket opens, so when opening fails run never sees a null
      // socket.
      start()
    } catch {
      case e: UnknownHostException =>
        LOG.error("Failed to start shutdown monitor because didn't know the host \"127.0.0.1\"", e)
      case e: IOException =>
        LOG.error("Failed to start shutdown monitor because couldn't open the server socket", e)
    }
  }

  @Deactivate
  def shutdown() = {
    // The flag is cleared before closing, so the IOException that close() causes in accept is
    // logged at info level and the loop then exits.
    shouldWait = false

    try {
      if (socket != null) {
        socket.close()
      }
    } catch {
      case e: IOException =>
        LOG.warn("Failed to close the shutdown monitor server socket")
    }
  }

  override def run() = while (shouldWait) {
    var commSocket: Socket = null;
    try {
      commSocket = socket.accept()
      val reader = new BufferedReader(new InputStreamReader(commSocket.getInputStream))
      try {
        // If the client disconnects without sending a line, readLine gives null, which Scala's ==
        // compares safely, so it is reported as "Unrecognised command: null".
        val line = reader.readLine()
        if (CMD_SHUTDOWN == line) {
          val msg = "Shutting down bliss"
          LOG.info(msg)
          System.out.println(msg)
          platform.shutdown()
        } else {
          val msg = "Unrecognised command: " + line
          LOG.info(msg)
          System.out.println(msg)
        }
      } finally {
        reader.close()
      }
    } catch {
      case e: IOException =>
        if (shouldWait) {
          LOG.warn("Exception when opening connection", e)
        } else {
          LOG.info("Exception when opening connection, but shouldWait is false so probably intentional", e)
        }
    } finally {
      if (commSocket != null && !commSocket.isClosed) {
        try {
          commSocket.close()
        } catch {
          case e: IOException => e.printStackTrace()
        }
      }
      commSocket = null
    }
  }


  @Reference
  def setPlatform(platform: Platform) = {
    this.platform = platform
  }
}

object ShutdownMonitor {
  val LOG = Logger.getLogger(classOf[ShutdownMonitor])

  val CMD_SHUTDOWN = "shutdown"

}
