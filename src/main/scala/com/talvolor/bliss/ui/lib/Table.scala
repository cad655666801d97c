/*
 * Builds paged rows for a tag table and wraps them for JSON output. Each storage node in the
 * requested range becomes a JSON object with a row id, folder, file name and one field per tag
 * name, in sorted tag order. The Table case class carries those rows along with an echo value and
 * record counts. Implicit conversions turn a Table into a Lift JValue.
 */
package com.talvolor.bliss.ui.lib

import com.talvolor.bliss.platform.tagindex.model.TagStoreValues
import com.talvolor.bliss.ui.model.TagIndex
import org.apache.commons.io.FilenameUtils
import net.liftweb.json._
import net.liftweb.json.JsonAST.JValue
import net.liftweb.json.Extraction._
import net.liftweb.json.JsonAST.render
import net.liftweb.json.JsonAST.JString

object Table {
  /**
   * decompose in both toJson conversions needs these formats implicitly.
   */
  implicit private val formats = DefaultFormats

  implicit def toJson(item: Table): JValue = decompose(item)

  implicit def toJson(items: Iterable[Table]): JValue = decompose(items)

  def allStorageNodesAndTagsCount: Long = TagIndex.storageNodesWithOrWithoutTagsSize()

  def storageNodesAndTags(start: Int, length: Int): Seq[JValue] = {
    val tagNames = TagIndex.tagsSorted
    // Rendering a JString gives the text quoted and escaped, so it can be spliced directly into
    // the JSON below.
    def escapeJson(string: String): String = compact(render(JString(string)))

    TagIndex.storageNodesWithOrWithoutTags(start, length).map(
      storageNodeAndTags => {
        val (sn, tags) = storageNodeAndTags
        val tagsJson = tagNames.map {
          tag =>
            // If a node has no value for this tag, it takes the value of
            // TagStoreValues.empty(tag), so each row gets a field for every tag name.
            def findOrEmpty: String = tags.find(
              tagValue => tagValue.taggedAs.equals(tag)
            ) getOrElse (TagStoreValues.empty(tag)) value

            escapeJson(tag.name) + " : " + escapeJson(findOrEmpty)
        }
          .mkString(",")

        val jsonString = //language=JSON
          s"""
              {
              "DT_RowId" : ${escapeJson(sn.getLibraryPath.getPath + '|' + sn.getLibraryRelativePath.getPath)},
              "Folder" : ${escapeJson(FilenameUtils.getPath(sn.getLibraryRelativePath.getPath))},
              "File" : ${escapeJson(sn.getLibraryRelativePath.getName)},$tagsJson}"""
        JsonParser.parse(jsonString)

      }
    ).toSeq
  }

}

case class Table(sEcho: String, iTotalRecords: Long, iTotalDisplayRecords: Long, aaData: Iterable[JValue])
