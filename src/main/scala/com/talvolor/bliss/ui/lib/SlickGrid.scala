/*
 * Builds JSON grid rows for storage nodes fetched from the tag index facade. Each row holds a row
 * id, a folder, a file, and one column per tag in sorted order. A separate method counts all rows
 * for the same filter.
 */
package com.talvolor.bliss.ui.lib

import com.talvolor.bliss.platform.storage.StorageNode
import com.talvolor.bliss.platform.tagindex.model.{TagStoreValue, TagStoreValues}
import net.liftweb.json.JsonAST.JValue
import net.liftweb.json._
import net.liftweb.json.Extraction._

case class SlickGrid(total: Long, count: Long, aaData: collection.Iterable[JValue])

object SlickGrid {

  import com.talvolor.bliss.ui.snippet.Tags.tagIndexFacade
  import net.liftweb.util.AnyVar._

  private implicit val formats = net.liftweb.json.DefaultFormats

  implicit def toJson(item: SlickGrid): JValue = decompose(item)

  implicit def toJson(items: Iterable[SlickGrid]): JValue = decompose(items)

  def storageNodesAndTags(start: Int, length: Int, filter: Option[String]): Seq[JValue] = {
    val tagNames = tagIndexFacade.tagsSorted
    // Renders the text as a quoted JSON string literal, so quotes or backslashes in names cannot
    // break the hand-built object.
    def escapeJson(string: String): String = compact(JsonAST.render(JString(string)))

    def findOrEmpty(tag: com.talvolor.bliss.platform.storage.Tag, sn: StorageNode, tags: collection.Iterable[TagStoreValue]): String = {
      // Uses the tag's empty store value when the node lacks that tag, so every row gets a column
      // for every tag.
      tags.find(t => t.taggedAs.equals(tag)).getOrElse(TagStoreValues.empty(tag)).value
    }

    tagIndexFacade.storageNodesWithOrWithoutTags(start, length, filter).map { case (sn, tags) =>
      val jsonString =
        // The row id joins the library path and the relative path with a pipe, so it names the
        // node uniquely across libraries. The folder keeps only the directory part, so "a/b.mp3"
        // gives "a/".
        s"""
              {
              "DT_RowId" : ${escapeJson(sn.getLibraryPath.getPath + "|" + sn.getLibraryRelativePath.getPath)},
              "Folder" : ${escapeJson(org.apache.commons.io.FilenameUtils.getPath(sn.getLibraryRelativePath.getPath))},
              "File" : ${escapeJson(sn.getLibraryRelativePath.getName)},""" +
          //tag part
          tagNames.map(tag =>
            escapeJson(tag.name) + " : " + escapeJson(findOrEmpty(tag, sn, tags))
          ).mkString(",") +
          """}"""

      // Parses the assembled text back into a JValue.
      JsonParser.parse(jsonString)
    }.toSeq
  }

  def allStorageNodesAndTagsCount(filter: Option[String]): Long = {
    tagIndexFacade.storageNodesWithOrWithoutTagsSize(filter)
  }

}
