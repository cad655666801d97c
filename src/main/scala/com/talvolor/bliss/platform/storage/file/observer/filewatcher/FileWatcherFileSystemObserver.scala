/*
 * Watches a directory tree with the JDK WatchService and turns create, delete and modify events
 * into storage notifications. Starting opens a fresh WatchService and walks the tree, registering
 * every directory; it can also pass each node to the parent's visitor so that existing files are
 * announced. It then runs NotificationListener on a single daemon thread. The listener blocks on
 * the shared watcher field, resolves each event against the directory it came from, and registers
 * newly created folders so the whole tree stays covered. stop closes the watcher, which ends the
 * listener loop, shuts down the executor and resets both fields to None.
 */
package com.talvolor.bliss.platform.storage.file.observer.filewatcher

import java.io.{File, IOException}
import java.nio.file._
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.{ExecutorService, Executors}

import com.talvolor.bliss.platform.activity.model.ActivityStream
import com.talvolor.bliss.platform.storage.file.NotifyFilesAtStartFileSystemObserver
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable
import com.talvolor.util.ThreadFactories
import org.apache.log4j.Logger

import scala.collection.JavaConverters._

object FileWatcherFileSystemObserver {
  val Log = Logger.getLogger(FileWatcherFileSystemObserver.getClass)

  def apply(activityStream: ActivityStream, rootPathOfInterest: File, factory: StorageNodeFactory, bus: StorageNotificationBusNotifiable) = {
    Log.debug("Creating")
    new FileWatcherFileSystemObserver(activityStream, rootPathOfInterest, factory, bus)
  }
}

class FileWatcherFileSystemObserver(activityStream: ActivityStream, rootPathOfInterest: File, factory: StorageNodeFactory, bus: StorageNotificationBusNotifiable) extends NotifyFilesAtStartFileSystemObserver(activityStream, rootPathOfInterest, factory, bus) {

  var watcher: Option[WatchService] = None
  var executor: Option[ExecutorService] = None

  override def canObserve(): Boolean = {
    true
  }

  private def start(func: WatchService => _): Unit = {
    watcher = Some(FileSystems.getDefault.newWatchService)
    // The watcher is always replaced, but an existing executor is reused. The directories are
    // registered on the caller's thread before the listener is submitted, so the initial walk has
    // finished by the time events are consumed.
    executor = executor.orElse(Some(Executors.newSingleThreadScheduledExecutor(ThreadFactories.daemonWithNameFormat("FileWatcher thread"))))
    watcher.foreach(func)
    executor.foreach(_.execute(NotificationListener))
    if (FileWatcherFileSystemObserver.Log.isInfoEnabled) FileWatcherFileSystemObserver.Log.info("Started watching " + rootPathOfInterest.getAbsolutePath)
  }

  /**
   * Begin watching for file system changes
   */
  override def startWatching(): Unit = {
    // Registers the root and every directory below it without announcing files that already exist.
    start(registerWithSubfolders(_: WatchService, rootPathOfInterest.toPath))
  }

  /**
   * Begin watching for file system changes, and notify listeners of existing nodes
   *
   * @param bus The notification bus on which to publish node creation events
   */
  override def startAndNotifyExisting(bus: StorageNotificationBusNotifiable): Unit = {
    start { (watchService: WatchService) =>
      if (getRootPath.isDirectory) {
        // For each node the parent's visitor runs first. If it returns anything other than
        // CONTINUE, the watcher's own step is skipped and that directory is not registered. If the
        // root is not a directory, nothing is registered, but the listener still starts.
        walkFileTree(getRootPath, new WatchingFileVisitor(Some(super.createFileVisitor(bus)), watchService), Integer.MAX_VALUE)
      }
    }
  }

  private def registerWithSubfolders(watchService: WatchService, folder: Path): Unit = {
    super.walkFileTree(folder.toFile, new WatchingFileVisitor(None, watchService), Integer.MAX_VALUE)
  }

  object NotificationListener extends AbstractFileSystemObserverEventListener with Runnable {
    val Log = Logger.getLogger(this.getClass)

    override def run(): Unit = {
      // Each pass yields true to keep going. takeWhile stops at the first false, which comes from
      // an interrupt, a closed service, or watcher having become None after stop.
      Iterator.continually {
        watcher.map { watchService =>
          try {
            val key = watchService.take
            key.pollEvents.asScala.foreach { event =>
              // An event's context can be null, as it can be for OVERFLOW events. Such events are
              // skipped here and never reach the match below.
              val relativePath = Option(event.context.asInstanceOf[Path])
              relativePath.foreach { ctx =>
                // Contexts are relative to the registered directory. For example, watchable
                // /data/a with context b.txt resolves to /data/a/b.txt.
                val fullPath = key.watchable.asInstanceOf[Path].resolve(ctx)
                if (Log.isDebugEnabled) Log.debug("%s: %s\n".format(event.kind.name, fullPath))
                event.kind match {
                  case StandardWatchEventKinds.OVERFLOW =>
                    Log.warn("Overflow from WatchService - some file updates will be missed")

                  case StandardWatchEventKinds.ENTRY_CREATE =>
                    // A new folder is registered together with its subfolders before it is
                    // handled, so that changes inside it are watched. NOFOLLOW_LINKS keeps
                    // symlinked directories from being registered.
                    if (Files.isDirectory(fullPath, LinkOption.NOFOLLOW_LINKS)) registerWithSubfolders(watchService, fullPath)
                    handleNewFile(fullPath.toFile)

                  case StandardWatchEventKinds.ENTRY_DELETE =>
                    notifyDeletedStorageNodeIfPassesFilter(fullPath.toFile)

                  case StandardWatchEventKinds.ENTRY_MODIFY =>
                    notifyUpdatedStorageNodeIfPassesFilter(fullPath.toFile)
                }
              }
            }
            // Without a reset the key is never signalled again, so further changes in that
            // directory would be lost.
            key.reset
            true
          } catch {
            case e: InterruptedException => {
              if (Log.isInfoEnabled) Log.info("NotificationListener interrupted")
              false
            }
            case e: ClosedWatchServiceException => {
              if (Log.isInfoEnabled) Log.info("WatchService closed")
              false
            }
          }
        }.getOrElse(false)
      }.takeWhile(contProcessing => contProcessing).foreach(_ => ())

      if (Log.isInfoEnabled) Log.info("Finishing")
    }
  }

  /**
   * Cancel any pending events and close any watch service
   */
  override def stop(): Unit = {
    // Closing makes a blocked take in the listener throw ClosedWatchServiceException, which stops
    // its loop.
    watcher.foreach(_.close())
    watcher = None
    // shutdownNow interrupts the listener thread, which the loop also treats as a reason to stop.
    executor.foreach(_.shutdownNow)
    executor = None
    if (FileWatcherFileSystemObserver.Log.isInfoEnabled) FileWatcherFileSystemObserver.Log.info("Stopped watching " + rootPathOfInterest.getAbsolutePath)
  }

  class WatchingFileVisitor(wrapped: Option[FileVisitor[Path]], watchService: WatchService) extends SimpleFileVisitor[Path] {
    /**
     * With no delegate, only this visitor's own step runs. A delegate result other than CONTINUE,
     * such as SKIP_SUBTREE, is returned unchanged and the own step is skipped.
     */
    private def visitIfDelegateContinues(delegateFunc: (FileVisitor[Path]) => FileVisitResult, visit: () => FileVisitResult) : FileVisitResult = {
      wrapped.map(delegateFunc(_)) match {
        case Some(FileVisitResult.CONTINUE) | None => visit()
        case Some(result: FileVisitResult) => result
      }
    }

    override def visitFile(file: Path, attrs: BasicFileAttributes) : FileVisitResult =
      visitIfDelegateContinues(_.visitFile(file, attrs), () => {
        if (FileWatcherFileSystemObserver.Log.isDebugEnabled) FileWatcherFileSystemObserver.Log.debug(s"Visited file $file")
        FileVisitResult.CONTINUE
      })

    override def visitFileFailed(dir: Path, e: IOException) : FileVisitResult =
      visitIfDelegateContinues(_.visitFileFailed(dir, e), () => {
        FileWatcherFileSystemObserver.Log.warn(s"Failed to visit $dir to register a listener", e)
        FileVisitResult.CONTINUE
      })

    override def preVisitDirectory(dir: Path, attrs: BasicFileAttributes) : FileVisitResult =
      visitIfDelegateContinues(_.preVisitDirectory(dir, attrs), () => {
        // Register every visited directory with the watch service
        dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY) -> dir

        if (FileWatcherFileSystemObserver.Log.isDebugEnabled) FileWatcherFileSystemObserver.Log.debug("Will watch " + dir.toFile.getAbsolutePath)
        FileVisitResult.CONTINUE
      })

    override def postVisitDirectory(dir: Path, e: IOException) : FileVisitResult =
      visitIfDelegateContinues(_.postVisitDirectory(dir, e), () => {
        // e is null when the directory's entries were all iterated without error, so a warning is
        // logged only on failure.
        Option(e).foreach { ce =>
          FileWatcherFileSystemObserver.Log.warn(s"Exception while visiting $dir", ce)
        }
        FileVisitResult.CONTINUE
      })
  }
}
