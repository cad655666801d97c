package com.talvolor.bliss.ui.model

/**
 * The storage notification bus of the current platform: file system changes still to be handled.
 */
object StorageBus {

  private def bus = Platform.current.getStorageSubsystem.getStorageNotificationBus

  def hasPendingWork: Boolean = bus.hasPendingWork

  def progressMonitor = bus.getProgressMonitor
}
