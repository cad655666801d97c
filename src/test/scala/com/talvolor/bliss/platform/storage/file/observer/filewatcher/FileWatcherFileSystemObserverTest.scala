/*
 * Builds a music/artist/album folder with two tagged WAV files and an untagged text file.
 * Listeners backed by queues are registered on a blocking synchronous bus, and the observer is
 * built for the music folder and started with existing files reported. The test checks that first
 * report, then moves a third tagged file in and deletes one, waiting up to 30 seconds for each
 * notification. The @After hook stops the observer only when the test got far enough to create it.
 */
package com.talvolor.bliss.platform.storage.file.observer.filewatcher

import java.io.File
import java.nio.file.Files
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import com.talvolor.bliss.platform.TaggedAudioFiles.tagged
import com.talvolor.bliss.platform.activity.ActivityStreams
import com.talvolor.bliss.platform.storage.bus.{StorageNotificationBusName, StorageNotificationBusNotifiables}
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerBasedFactory
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserver
import com.talvolor.bliss.platform.storage.StorageNode
import com.talvolor.bliss.platform.storage.model.{CommonTags, StorageNotificationListener}
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.{assertEquals, assertNotNull}
import org.junit.rules.TemporaryFolder
import org.junit.{After, Rule, Test}

import scala.collection.JavaConverters._

/**
 * The observer that PlatformModule binds: it reports the tagged files of a music folder as storage
 * nodes, and then a file added to and one removed from the folder.
 */
class FileWatcherFileSystemObserverTest {
  private val _folder = new TemporaryFolder
  /**
   * Null until the test builds the observer; stop() checks this, so an earlier failure isn't
   * followed by a second error while tearing down.
   */
  private var observer: FileSystemObserver = _

  @Rule def folder: TemporaryFolder = _folder

  @After
  def stop(): Unit = if (observer != null) observer.stop()

  private def track(file: File, title: String, number: String): File =
    tagged(file, FieldKey.ARTIST, "The Testers", FieldKey.ALBUM, "First Light", FieldKey.TITLE, title, FieldKey.TRACK, number)

  @Test
  def reportsTheFilesOfTheFolderThenAnAddedFile(): Unit = {
    val album = folder.newFolder("music", "The Testers", "First Light")
    // Two levels above the album is the music folder, the root that relative paths are measured
    // from.
    val library = album.getParentFile.getParentFile
    track(new File(album, "01.wav"), "Opening", "1")
    track(new File(album, "02.wav"), "Closing", "2")
    // Not audio; the expected count of two nodes below shows it is left out.
    new File(album, "cover.txt").createNewFile()

    // Blocking queues, since later notifications may arrive on another thread and are taken with a
    // timed poll.
    val updated = new LinkedBlockingQueue[StorageNode]
    val removed = new LinkedBlockingQueue[StorageNode]
    val bus = StorageNotificationBusNotifiables.blockingSynchronousBus(StorageNotificationBusName.of("test"), null)
    bus.registerInterest(new StorageNotificationListener {
      // The varargs nodes are turned into a Java collection so addAll can take them all at once.
      override def nodeUpdated(nodes: StorageNode*): Unit = updated.addAll(nodes.asJava)
      override def nodeRemoved(node: StorageNode): Unit = removed.add(node)
    })

    observer = new FileWatcherFileSystemObserverFactory().newFileSystemObserver(ActivityStreams.inMemory, library,
      new JaudioTaggerBasedFactory, bus)
    // The assertions read the queue at once, with no wait, so the existing files must be reported
    // before this call returns.
    observer.startAndNotifyExisting(bus)

    // Keyed by track title; two nodes with one title would merge into one entry, and the size
    // check of 2 would catch it.
    val byTitle = updated.asScala.map(node => node.getProperty(CommonTags.TRACK_NAME) -> node).toMap
    assertEquals(2, byTitle.size)
    assertEquals("First Light", byTitle("Opening").getProperty(CommonTags.ALBUM_NAME))
    // The relative path starts at the artist folder, because the library root is the music folder.
    assertEquals(new File("The Testers/First Light/02.wav"), byTitle("Closing").getLibraryRelativePath)
    assertEquals(library.getAbsoluteFile, byTitle("Closing").getLibraryPath.getAbsoluteFile)
    // Emptied so the next poll sees only what follows the move.
    updated.clear()

    // Made elsewhere and moved in whole, as a copy finishing would.
    val made = track(new File(folder.newFolder("elsewhere"), "03.wav"), "Encore", "3")
    Files.move(made.toPath, new File(album, "03.wav").toPath)

    // poll returns null when 30 seconds pass with no notification, and the next assertion turns
    // that into a readable failure.
    val added = updated.poll(30, TimeUnit.SECONDS)
    assertNotNull("the added file was not noticed", added)
    assertEquals(new File("The Testers/First Light/03.wav"), added.getLibraryRelativePath)
    assertEquals("Encore", added.getProperty(CommonTags.TRACK_NAME))

    new File(album, "01.wav").delete()
    // The removal is reported with the node of the deleted file, so its relative path can still be
    // checked.
    val gone = removed.poll(30, TimeUnit.SECONDS)
    assertNotNull("the removed file was not noticed", gone)
    assertEquals(new File("The Testers/First Light/01.wav"), gone.getLibraryRelativePath)
  }
}
