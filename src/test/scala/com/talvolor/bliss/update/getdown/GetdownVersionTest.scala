/*
 * Checks how GetdownUpdater reads versions. The installed version comes from the app folder's
 * getdown.txt, and getAsString gives its first eight digits (20180213093000 gives "20180213"). The
 * offered version comes from the server's getdown.txt, and the same updater must see the file
 * change between calls, since the test rewrites it. A missing server file or an install folder
 * without getdown.txt must never make earlierThan true.
 */
package com.talvolor.bliss.update.getdown

import java.io.File

import com.talvolor.bliss.platform.model.Version
import org.junit.Assert.{assertEquals, assertFalse, assertSame, assertTrue}
import org.junit.{Before, Rule, Test}

/**
 * The installed version read from the install's getdown.txt against the one the update server offers.
 */
class GetdownVersionTest {
  private val _install = new LocalUpdateServer

  @Rule def install: LocalUpdateServer = _install

  @Before
  def installed(): Unit =
    install.write(new File(install.appDir, "getdown.txt"), "# installed\nappbase = http://update.invalid/\nversion = 20180213093000\n")

  @Test
  def newerVersionOnServerIsOfferedAndSameIsNot(): Unit = {
    val updater = install.updater()
    assertEquals("20180213", updater.currentVersion.getAsString)

    install.write(new File(install.updateDir, "getdown.txt"), "version = 20180213093000\n")
    // An equal version on the server is not reported as newer.
    assertFalse(updater.currentVersion.earlierThan(updater.availableVersion))

    install.write(new File(install.updateDir, "getdown.txt"), "version = 20180301000000\n")
    assertEquals("20180301", updater.availableVersion.getAsString)
    assertTrue(updater.currentVersion.earlierThan(updater.availableVersion))
    assertFalse(updater.availableVersion.earlierThan(updater.currentVersion))
  }

  @Test
  def unreadableServerOffersNoUpdate(): Unit = {
    val updater = install.updater()
    // No getdown.txt on the server.
    assertFalse(updater.currentVersion.earlierThan(updater.availableVersion))
  }

  @Test
  def missingInstallIsFailedToReadAndOffersNoUpdate(): Unit = {
    install.write(new File(install.updateDir, "getdown.txt"), "version = 20991231000000\n")
    // The empty folder has no getdown.txt, so currentVersion is the FAILED_TO_READ instance, even
    // though the server offers a far later version.
    val updater = install.updater(install.newFolder("empty"))
    assertSame(Version.FAILED_TO_READ, updater.currentVersion)
    assertFalse(updater.currentVersion.earlierThan(updater.availableVersion))
  }
}
