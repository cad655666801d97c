/*
 * REST endpoints that serve a paged, filterable storage-node grid as SlickGrid JSON, apply tag
 * edits, and list filesystem children as jsTree nodes. Tag edits and the tree share one key form,
 * "lib|path": tree nodes carry it in their attribute, and the POST handler splits it to look up
 * the node in the session's tag index facade.
 */
package com.talvolor.bliss.ui.lib

import SlickGrid._
import com.talvolor.bliss.model.Execution.State
import com.talvolor.bliss.platform.storage.Tag
import com.talvolor.bliss.client.impl.PlatformStorageNodeMapperImpl
import com.talvolor.bliss.music.conceptual.model.NullMusicModel
import com.talvolor.bliss.ui.model.Platform
import com.talvolor.bliss.ui.util.Loggable
import com.talvolor.bliss.ui.snippet.Tags
import net.liftweb.http.rest.RestHelper
import net.liftweb.common.Full
import net.liftweb.http.S
import net.liftweb.util.AnyVar
import net.liftweb.json._
import JsonDSL._
import net.liftweb.http.JsonResponse
import org.apache.commons.io.FilenameUtils
import com.talvolor.scala.ScalaOptional
import scala.collection.JavaConversions._

object Api extends RestHelper with Loggable {

  /**
   * Joins every value sent for the name; a missing parameter gives an empty string, so the toInt
   * calls below throw.
   */
  def param(name: String) = S.params(name).mkString

  serve {
    case JsonGet("api" :: "storageNode" :: Nil, params) => {
      val iDisplayStart = param("iDisplayStart").toInt
      val iDisplayLength = param("iDisplayLength").toInt
      val filter = S.param("query")
      val allRecords = storageNodesAndTags(iDisplayStart, iDisplayLength, filter.toOption)
      // Counts with the same filter but no paging, so the grid gets the full total alongside one
      // page.
      val totalRecordsCount = allStorageNodesAndTagsCount(filter.toOption)
      val response = () => Full(JsonResponse(toJson(SlickGrid(
        total = totalRecordsCount,
        count = iDisplayLength,
        aaData = allRecords
      ))))
      response
    }

    case JsonPost("api" :: "storageNode" :: _, json -> _) ⇒ {
        val update: UpdateStruct = json.extract[UpdateStruct]
        // The pipe is escaped because split takes a regex; for example "music|a/b.mp3" gives
        // ("music", "a/b.mp3"), and a path holding another pipe gives three parts and is rejected.
        val libAndPath = update.sn.split("\\|")
        if (libAndPath.length != 2) throw new IllegalArgumentException(s"Expected lib and path separated by colon but received ${update.sn}")
      val snInTagIndex = AnyVar.whatVarIs(Tags.tagIndexFacade).storageNodeFor((libAndPath(0), libAndPath(1)))
        // A null value and an empty string both become an absent value.
        val newValue = ScalaOptional.forScala(Option(update.value).filterNot(_.isEmpty))
      try {

        // update the backing tag index and the session copy, both must succeed
        val backingExecution = Platform.updateTags(snInTagIndex, Tag.valueOf(update.tag), newValue)
        val copyExec = new PlatformStorageNodeMapperImpl(AnyVar.whatVarIs(Tags.tagIndexFacade).tagIndex, new NullMusicModel).updateTags(snInTagIndex, Tag.valueOf(update.tag), newValue)

        (backingExecution.getState, copyExec.getState) match {
          // Only when both updates succeed is the reply a success; otherwise both messages are
          // logged and a 500 is sent.
          case (State.SUCCESS, State.SUCCESS) =>
            JsonResponse("Success")
          case _ =>
            logger.error(s"Updating tags failed: backing tagIndex: ${backingExecution.getMessage} copy: ${copyExec.getMessage}")
            JsonResponse("Failed", 500)
        }
      } catch {
        // Covers failures in the tag lookup and both updates; the argument check above runs before
        // this block, so it is not caught here.
        case e: Throwable ⇒ { logger.error(s"Couldn't update ${e.getMessage}", e); JsonResponse(s"Couldn't update ${e.getMessage}", 500) }
      }
    }

    case JsonGet("api" :: "library" :: "filesystem" :: path, params) => {
      val prefix = S.param("prefix")
      // With prefix "lib" and id "a/b", the node id becomes "lib:a/b" and its attribute "lib|a/b",
      // the form the POST handler parses.
      JsonResponse(JArray(FileSystem.children(path).map(filesystemNode =>
        JsTree.toJson(JsTreeNode(
          prefix.map(_ + ":").getOrElse("") + filesystemNode.id, filesystemNode.label, LiAttr(prefix.map(_ + "|").getOrElse("") + filesystemNode.id, FilenameUtils.separatorsToSystem(filesystemNode.id)))
        )).toList))
    }

  }
}
