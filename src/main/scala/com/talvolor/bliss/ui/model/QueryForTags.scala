/*
 * Builds a query returning every tag of the index contents it is run on, passing allTags to the
 * results object as it comes.
 */
package com.talvolor.bliss.ui.model

import com.talvolor.bliss.music.tagged.query.TagStoreQueryResultsImpl
import com.talvolor.bliss.platform.storage.Tag
import com.talvolor.bliss.platform.tagindex.model.{TagIndexContents, TagStoreQuery, TagStoreQueryResults}

/**
 * Queries a tag index for every tag it holds.
 */
object QueryForTags {

  def all: TagStoreQuery[Tag] = new TagStoreQuery[Tag] {
    def execute(contents: TagIndexContents): TagStoreQueryResults[Tag] = new TagStoreQueryResultsImpl[Tag](contents.allTags())
  }
}
