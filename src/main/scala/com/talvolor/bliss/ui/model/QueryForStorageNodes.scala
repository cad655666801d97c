/*
 * Builds tag-index queries that return storage nodes: all and forLibAndPath differ only in which
 * finder of the index contents they call, and both turn the found records into results through
 * nodes.
 */
package com.talvolor.bliss.ui.model

import com.talvolor.bliss.music.tagged.query.TagStoreQueryResultsImpl
import com.talvolor.bliss.platform.storage.StorageNode
import com.talvolor.bliss.platform.tagindex.model.{StorageNodeRecord, TagIndexContents, TagStoreQuery, TagStoreQueryResults}

import scala.collection.JavaConverters._

/**
 * Queries a tag index for its storage nodes.
 */
object QueryForStorageNodes {

  /**
   * Keeps the records in the order the collection iterates them and takes only each record's
   * storage node.
   */
  private def nodes(records: java.util.Collection[StorageNodeRecord]): TagStoreQueryResults[StorageNode] =
    new TagStoreQueryResultsImpl[StorageNode](records.asScala.map(_.getStorageNode).toList.asJava)

  def all: TagStoreQuery[StorageNode] = new TagStoreQuery[StorageNode] {
    def execute(contents: TagIndexContents): TagStoreQueryResults[StorageNode] = nodes(contents.findStorageNodeRecords())
  }

  def forLibAndPath(lib: String, path: String): TagStoreQuery[StorageNode] = new TagStoreQuery[StorageNode] {
    def execute(contents: TagIndexContents): TagStoreQueryResults[StorageNode] = nodes(contents.findStorageNodeRecords(lib, path))
  }
}
