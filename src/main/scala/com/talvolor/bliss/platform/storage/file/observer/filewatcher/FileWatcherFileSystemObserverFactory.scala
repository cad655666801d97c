/*
 * Provides an OSGi component that builds file-system observers backed by
 * FileWatcherFileSystemObserver, forwarding the activity stream, root directory, storage node
 * factory and notification bus unchanged.
 */
package com.talvolor.bliss.platform.storage.file.observer.filewatcher

import java.io.File

import aQute.bnd.annotation.component.Component
import com.talvolor.bliss.platform.activity.model.ActivityStream
import com.talvolor.bliss.platform.storage.file.util.{ FileSystemObserverFactory, StorageNodeFactory }
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable

/**
 * The bnd annotation declares this class as a Declarative Services component.
 */
@Component
class FileWatcherFileSystemObserverFactory extends FileSystemObserverFactory {
  /**
   * The declared return type is FileWatcherFileSystemObserver.
   */
  override def newFileSystemObserver(activityStream: ActivityStream, rootDirectory: File, snf: StorageNodeFactory, bus: StorageNotificationBusNotifiable): FileWatcherFileSystemObserver = {
    FileWatcherFileSystemObserver(activityStream, rootDirectory, snf, bus)
  }
}
