/*
 * Runs GetdownUpdater against LocalUpdateServer, a rule that gives each test fresh app and update
 * folders and a running server. Before each test the install is at 20180213093000 and the server
 * offers 20180301000000. The tests place a patch named after the installed version on the server,
 * run updateTo and check three things: the bytes copied into the app folder, the listener events
 * recorded in events, and the restart count in restarts. One test builds the updater through its
 * factory under system properties and a security manager, and it clears both in a finally block.
 */
package com.talvolor.bliss.update.getdown

import java.io.File
import java.nio.file.Files
import java.security.Permission
import java.util.Random
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger

import com.google.inject.util.Providers
import com.talvolor.bliss.main.Shutdowner
import com.talvolor.bliss.platform.model.Updater
import org.junit.Assert.{assertArrayEquals, assertEquals, assertFalse, assertTrue}
import org.junit.{Before, Rule, Test}

import scala.collection.mutable.ArrayBuffer

/**
 * An update run against the local update server: download of the patch into the install, the listener's
 * reports, the UI stop and the restart.
 */
class GetdownUpdaterTest {
  /**
   * JUnit 4 builds a new test instance for each test, so every test gets its own rule, events and
   * counter.
   */
  private val _install = new LocalUpdateServer
  private val restarts = new AtomicInteger
  private val events = ArrayBuffer[String]()

  /**
   * JUnit needs a public rule member, so the private field is exposed through this method.
   */
  @Rule def install: LocalUpdateServer = _install

  @Before
  def installedAndOffered(): Unit = {
    install.write(new File(install.appDir, "getdown.txt"), "version = 20180213093000\n")
    install.write(new File(install.updateDir, "getdown.txt"), "version = 20180301000000\n")
  }

  /**
   * Each call builds a new updater whose restart hook only counts.
   */
  private def updater: Updater = install.updater(restart = new Runnable { def run(): Unit = restarts.incrementAndGet() })

  @Test
  def updateDownloadsThePatchStopsTheUiAndRestarts(): Unit = {
    val patch = new Array[Byte](100000)
    // Seed 1 makes the random content the same on every run.
    new Random(1).nextBytes(patch)
    Files.write(new File(install.updateDir, "patch20180213093000.dat").toPath, patch)

    val u = updater
    u.updateTo(u.availableVersion, RecordingListener)

    assertArrayEquals(patch, Files.readAllBytes(new File(install.appDir, "patch20180213093000.dat").toPath))
    assertEquals("size " + patch.length, events.head)
    // The number of progress reports can vary, so only the first event and the last three are
    // checked. With a 100000-byte patch, "size 100000" must come first and "downloaded 100000"
    // third from last.
    assertEquals("downloaded " + patch.length, events(events.size - 3))
    assertEquals(Seq("complete", "uiStopping"), events.takeRight(2))
    assertEquals(1, restarts.get)
  }

  @Test
  def installedUpdaterEndsThroughTheProgramsShutdown(): Unit = {
    Files.write(new File(install.updateDir, "patch20180213093000.dat").toPath, Array[Byte](1))
    System.setProperty(GetdownUpdater.AppDirProperty, install.appDir.getPath)
    System.setProperty(GetdownUpdater.UpdateUrlProperty, install.url.toString)
    // Refuses System.exit, which would end this JVM.
    System.setSecurityManager(new SecurityManager {
      // Allows every other permission, including the later setSecurityManager(null) in the finally
      // block.
      override def checkPermission(perm: Permission): Unit = ()
      override def checkExit(status: Int): Unit = throw new SecurityException("System.exit(" + status + ")")
    })
    try {
      // The factory reads the app folder and the update URL from the properties set above. The
      // restart must go through the Shutdowner, whose count the test expects to be 1.
      val u: Updater = GetdownUpdater(Providers.of[Shutdowner](new Shutdowner { def shutdown(): Unit = restarts.incrementAndGet() }))
      u.updateTo(u.availableVersion, RecordingListener)
    } finally {
      System.setSecurityManager(null)
      System.clearProperty(GetdownUpdater.AppDirProperty)
      System.clearProperty(GetdownUpdater.UpdateUrlProperty)
    }
    assertEquals(1, restarts.get)
  }

  @Test
  def missingPatchFailsWithoutRestart(): Unit = {
    val u = updater
    u.updateTo(u.availableVersion, RecordingListener)

    // Without the patch, a single failure event is the only report and nothing is copied.
    assertEquals(1, events.size)
    assertTrue(events.head, events.head.startsWith("failed"))
    assertFalse(new File(install.appDir, "patch20180213093000.dat").exists)
    assertEquals(0, restarts.get)
  }

  @Test
  def noUpdateToTheInstalledVersion(): Unit = {
    val u = updater
    // Asking for the installed version gives exactly one failure event and no restart.
    u.updateTo(u.currentVersion, RecordingListener)

    assertEquals(1, events.size)
    assertTrue(events.head.startsWith("failed"))
    assertEquals(0, restarts.get)
  }

  private object RecordingListener extends Updater.UpdateListener {
    override def downloadSize(totalSize: Int): Unit = events += "size " + totalSize
    override def downloaded(size: Int): Unit = events += "downloaded " + size
    override def uiStopping(uiClosedSemaphore: Semaphore): Unit = {
      events += "uiStopping"
      // Releasing reports the UI as closed. An updater waiting on the semaphore would otherwise
      // block.
      uiClosedSemaphore.release()
    }
    override def downloadComplete(): Unit = events += "complete"
    override def updateFailed(reason: String): Unit = events += "failed " + reason
  }
}
