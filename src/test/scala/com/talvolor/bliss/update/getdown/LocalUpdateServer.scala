package com.talvolor.bliss.update.getdown

import java.io.File
import java.net.URL
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.junit.rules.TemporaryFolder
import stubs.update.server.UpdateServer

/**
 * Test rule: an install folder, and the replacement update server on a free port serving an update
 * folder, both in a temporary folder.
 */
class LocalUpdateServer extends TemporaryFolder {
  lazy val appDir: File = newFolder("app")
  lazy val updateDir: File = newFolder("update")
  private var server: UpdateServer = _

  override def before(): Unit = {
    super.before()
    server = new UpdateServer(0, updateDir)
    server.start()
  }

  override def after(): Unit = {
    server.stop()
    super.after()
  }

  def write(file: File, text: String): Unit = Files.write(file.toPath, text.getBytes(StandardCharsets.UTF_8))

  def url: URL = new URL("http://127.0.0.1:" + server.getPort + "/")

  /** The updater of the install, against the server, that runs restart to restart. */
  def updater(install: File = appDir, restart: Runnable = new Runnable { def run(): Unit = () }): GetdownUpdater =
    new GetdownUpdater(install, Some(url), restart)
}
