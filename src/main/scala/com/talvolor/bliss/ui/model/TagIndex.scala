package com.talvolor.bliss.ui.model

import java.io.File
import java.util.UUID

import com.talvolor.bliss.client.NullClient

/**
 * The tag index of the music library, and working copies of it for the tags page.
 */
object TagIndex {

  private def tagIndex = Configuration.clientBox.openOr(NullClient.INSTANCE).getTagIndex

  private def facade = new TagIndexFacade(null, tagIndex)

  /**
   * Copies the library's tag index into a file of its own, so that a session can page through it
   * while the library changes.
   */
  def createWorkingCopy(): TagIndexFacade = {
    val file = new File(System.getProperty("java.io.tmpdir"), "bliss-tagindex-" + UUID.randomUUID)
    new TagIndexFacade(file, tagIndex.clone(file))
  }

  def tagsSorted = facade.tagsSorted

  def storageNodesWithOrWithoutTags(start: Int, length: Int) = facade.storageNodesWithOrWithoutTags(start, length, None)

  def storageNodesWithOrWithoutTagsSize(): Long = facade.storageNodesWithOrWithoutTagsSize(None)
}
