/*
 * Runs read-only queries against a tag index and converts the results into Scala collections for
 * the UI model. Each method builds a query object, passes it to `tagIndex.retrieve` and reads the
 * result's `unmodifiableCollection`. Implicit `JavaConversions` conversions make Java collections
 * usable with Scala operations such as `groupBy`, `map` and `head`. The facade keeps no state
 * besides the index, so its methods may be called in any order.
 */
package com.talvolor.bliss.ui.model

import com.talvolor.bliss.platform.storage.{StorageNode, Tag}
import com.talvolor.bliss.platform.tagindex.model._
import java.io.File
import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import java.util.{Collection => JCollection}
import com.talvolor.bliss.music.tagged.query.QueryForTagStoreValues

class TagIndexFacade(val file: File, val tagIndex: TagIndex) {

    def allStorageNodes : Iterable[StorageNode] = {
        tagIndex.retrieve(QueryForStorageNodes.all).unmodifiableCollection()
    }

    def storageNodesWithTags : Map[StorageNode, Iterable[TagStoreValue]] = {
        // Only nodes that have at least one tag value become keys, because `groupBy` creates keys
        // solely from the values it is given.
        tagIndex.retrieve(QueryForTagStoreValues.all()).unmodifiableCollection().groupBy(v => v.storedIn)
    }

    def storageNodesWithOrWithoutTagsSize(filter : Option[String]): Long = {
        // The count arrives as the first element of the result collection, so `head` throws if
        // that collection is empty.
        tagIndex.retrieve(filter.map(QueryForAllStorageNodesSize.withFilter).getOrElse(QueryForAllStorageNodesSize.create)).unmodifiableCollection().toIterable.head
    }

    def storageNodesWithOrWithoutTags: Iterable[(StorageNode, Iterable[TagStoreValue])] = {
        tagIndex.retrieve(QueryForAllStorageNodesAndAnyTags.create).unmodifiableCollection().map(entry => (entry.getKey,
                                                                                                            entry.getValue.asScala))
    }

    def storageNodesWithOrWithoutTags(start: Int, length: Int, filter:Option[String]): Iterable[(StorageNode, Iterable[TagStoreValue])] = {
        // A filter selects the three-argument page query, and no filter selects the two-argument
        // one. Each entry's Java value collection is wrapped with `asScala`.
        tagIndex.retrieve(filter.map(QueryForAllStorageNodesAndAnyTags.page(start, length, _))
                .getOrElse(QueryForAllStorageNodesAndAnyTags.page(start, length))).unmodifiableCollection().map(entry => (entry.getKey,
                                                                                                            entry.getValue.asScala))
    }

    def tags: JCollection[Tag] = tagIndex.retrieve(QueryForTags.all).unmodifiableCollection()

    /**
     * Sorts case-insensitively by lowercased `toString`, so "beta" comes before "Gamma", although
     * a plain comparison would put 'G' before 'b'.
     */
    def tagsSorted: Seq[Tag] = tags.toSeq.sortWith((tag1, tag2) => tag1.toString.toLowerCase.compareTo(tag2.toString.toLowerCase) < 0)

    /**
     * The tuple's first element is passed as the library and its second as the path.
     */
    def storageNodeFor(libAndPath: (String, String)): JCollection[StorageNode] =
        tagIndex.retrieve(QueryForStorageNodes.forLibAndPath(libAndPath._1, libAndPath._2)).unmodifiableCollection()
}
