package com.talvolor.bliss.main

import java.io.File
import java.net.URL
import java.nio.charset.StandardCharsets

import com.google.common.io.{Files, Resources}
import com.talvolor.bliss.music.policy.ScannedLibrary
import com.talvolor.bliss.music.policy.config.ConfigFileLocator
import com.talvolor.bliss.platform2.PlumbedStorageSubsystem
import org.junit.Assert.assertTrue
import org.junit.{After, BeforeClass, Test}

/**
 * Starts the program from the development module, as EclipseMain does, on a library given in the
 * settings file.
 */
class MainBaseTest {
  private var main: MainBase = _

  @After
  def stop(): Unit = if (main != null) main.stop()

  @Test
  def startsTheClientOnTheSavedLibraryAndServesIt(): Unit = {
    val library = new File(System.getProperty("user.dir"), "music")
    library.mkdirs()
    Files.asCharSink(new ConfigFileLocator().findSettingsFile, StandardCharsets.ISO_8859_1).write("musicLibrary=" + library.getAbsolutePath + "\n")

    main = new MainBase(new DevelopmentModule) {}
    main.start()

    val debugPort = System.getProperty("bliss.ui.port").toInt + 1
    val platform = Resources.toString(new URL("http://127.0.0.1:" + debugPort + "/platform"), StandardCharsets.UTF_8)
    assertTrue(platform, platform.contains("music libraries: " + library.getAbsolutePath + "\n"))
    assertTrue(platform, platform.contains("storage subsystem: " + classOf[PlumbedStorageSubsystem].getName + "@"))
  }
}

object MainBaseTest {
  @BeforeClass
  def inTemporaryWorkingDirectory(): Unit = ScannedLibrary.inTemporaryWorkingDirectory()
}
