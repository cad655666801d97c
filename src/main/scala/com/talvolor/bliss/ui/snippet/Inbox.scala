package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.music.policy._
import com.talvolor.bliss.model._
import scala.collection.JavaConversions._
import net.liftweb.util.BindHelpers
import xml.{NodeSeq, Text}
import com.talvolor.bliss.music.policy.coverartpolicy.response.{RegulateArtCountEmbeddedResponse, ReduceDataSizeResponse, ReduceSizeResponse}
import util.Random
import scala.util.control.NonFatal
import com.talvolor.bliss.ui.snippet.Buttons._
import java.util.UUID
import com.talvolor.bliss.ui.util.{HtmlHelper, Time}
import com.talvolor.bliss.music.conceptual.model.Compliancy
import com.talvolor.scala.ScalaOption._
import net.liftweb.http.RequestVar
import com.talvolor.bliss.platform.model.Platform
import com.talvolor.bliss.platform.activity.ActivityLog
import com.talvolor.bliss.ui.model.MusicModel
import com.google.common.collect.ImmutableList
import com.google.common.base.Function
import com.talvolor.bliss.music.policy.fileorg.ChangeFilePathResponse
import com.talvolor.bliss.music.policy.tagsync.trackartist.{SetTrackArtistsSameAndMoveFeaturingTextResponse, SetTrackArtistsInStorageNodesResponse}
import com.talvolor.bliss.ui.model.InboxItem
import com.talvolor.bliss.ui.comet.ResponseManager.ResponseComplete
import com.talvolor.bliss.ui.comet.ResponseManager
import com.talvolor.bliss.ui.comet.ResponseManager.ResponseInProgress
import com.talvolor.bliss.ui.comet.ResponseManager.ResponseQueued

object Inbox {
  val ResponseDescriptorToDescription = Map[String, String](
    classOf[ReduceDataSizeResponse].getSimpleName -> "Artwork that is too large (KB)",
    classOf[ReduceSizeResponse].getSimpleName -> "Artwork that is too large",
    classOf[ChangeFilePathResponse].getSimpleName -> "Incorrect file paths",
    classOf[RegulateArtCountEmbeddedResponse].getSimpleName -> "Remove all but one artwork",
    classOf[SetTrackArtistsInStorageNodesResponse].getSimpleName -> "Inconsistent track artists",
    SetTrackArtistsSameAndMoveFeaturingTextResponse.RESPONSE_DESCRIPTOR_CONSOLIDATE_TRACK_ARTISTS -> "Inconsistent track artists",
    "missingTag-GENRE" -> "Missing genre tags",
    "missingTag-YEAR" -> "Missing year tags",
    classOf[UpdatePropertyContainerResponse].getSimpleName + ":ID3v1" -> "Add ID3v1 tags",
    classOf[UpdatePropertyContainerResponse].getSimpleName + ":ID3v22" -> "Add ID3v2.2 tags",
    classOf[UpdatePropertyContainerResponse].getSimpleName + ":ID3v23" -> "Add ID3v2.3 tags",
    classOf[UpdatePropertyContainerResponse].getSimpleName + ":ID3v24" -> "Add ID3v2.4 tags"
  )
}

class Inbox extends UnboundPagedSnippet with BindHelpers {

  override val elementName: String = "responses"
  import Inbox._

  private object items extends RequestVar(com.talvolor.bliss.ui.model.Inbox.responseItems(startAt,endAt).map(item => (item.hashCode.toString, item)).toMap)

  def list =
    try {
      val map = items.is
      if (map.isEmpty) {
        "#inboxList *" #> noItems
      } else {
        val sorted = map.values.toSeq.sortBy(- _.timestamp.getTime)
        "#inboxList *" #> sorted.map(item => bind(item))
      }
    } catch {
      case NonFatal(e) =>
        e.printStackTrace();
        "#inboxList *" #> <p class="status">Your responses could not be loaded right now.</p>
    }

  private def noItems() = {
    val messages = List(
      "There are no outstanding responses to fix your music.",
      "Nope, no fixes for your music right now!",
      "There are no responses available to fix your music."
    )

    <p class="status">{messages((Random.nextFloat() * messages.size).toInt)}</p>
  }

  private def bind(item: InboxItem) = {
    HtmlHelper.makeDomIdSafe(UUID.randomUUID.toString)
    val presentation = iconAndMessage(item)

    def responseDependingOnShow = {
        <div class="row">
            <ul class="overview inline">
              <lift:Inbox.responses item={item.hashCode.toString}/>
            </ul>
        </div>
    }

    ".row [id]" #> item.hashCode &
    ".inbox-item-icon *" #> presentation._1 &
    ".inbox-item-title *" #> presentation._2 &
    ".inbox-item-friendly-timestamp *" #> Time.friendlyTimestamp(item.timestamp) &
    ".btn-responses" #> item.responses.flatMap { (respHolder: ResponseHolder) =>
      buttonsCss(
        () => {
          CompliancyDetail.setCompliancyInProgress(item.compliancy)
        },
        respHolder.getResponses,
        () => (),
        (exec: com.talvolor.bliss.model.Execution) => reevalAfterExecution(exec, item.compliancy.getId)
      )
    }
  }

  private def iconAndMessage(item: InboxItem) = {
    val icon = item.icon
    val message = <a href={CompliancyDetail.albumPath(item.compliancy.getElement.asInstanceOf[Album])}>{item.compliancy.getElement.asInstanceOf[Album].getName}</a> ++ Text(": " + item.title)
    (icon, message)
  }

  def reevalAfterExecution(exec: Execution, defaultAlbumId: Long) {
    if (exec.anyUpdate.getLatestAlbum populated) {
      MusicModel.reevaluate(exec.anyUpdate.getLatestAlbum.get.asInstanceOf[Album])
    } else {
      MusicModel.reevaluate(defaultAlbumId)
    }
  }

  // fixAll
  private def buildAggregatedResponsesForEachType: scala.collection.immutable.Iterable[AggregatedResponse] = {
    def disallowedFixAllResponses(respHolder: ResponseHolder) = {
      respHolder.getDescriptor != "AllowGenreResponse"
    }

    val inboxItems = items.is.values
    val respHolderToComp = inboxItems flatMap { item =>
      item.responses.filter(respHolder => disallowedFixAllResponses(respHolder)).map {
        (_, item.compliancy)
      }
    } toMap
    val c = respHolderToComp.toSeq.groupBy[String] {_._1.getDescriptor}
    val responseTypes: Map[String, Map[ResponseHolder, Compliancy[Album]]] = c.mapValues {rhs => rhs.map(_._1).map(rh => (rh, respHolderToComp(rh))).toMap}
    responseTypes map { responseDescTypeAndResponses =>
      val respType = responseDescTypeAndResponses._1
      val responseHoldersAndComp = responseDescTypeAndResponses._2
      val mostLikelyResponse: Map[Response, Compliancy[Album]] = responseHoldersAndComp.flatMap(responseHolderAndCompliancy => {
        val rh = responseHolderAndCompliancy._1
        val comp = responseHolderAndCompliancy._2
        rh.getResponses.toList.sortBy(_.getProbability).reverse.headOption.map((_, comp)).toList
      })
      new AggregatedResponse(ResponseDescriptorToDescription.get(respType).getOrElse(respType), ImmutableList.copyOf[Response](mostLikelyResponse.keys)) {
        override def execute(activity: ActivityLog, p: Platform): Execution = {
          getResponses foreach (ResponseManager(_) ! ResponseQueued())
          execute(new Function[Response, Execution]() {
            def apply(resp: Response): Execution = {
              val comp = mostLikelyResponse(resp)
              ResponseManager(resp) ! ResponseInProgress()
              val exec = ResponseFunctions.execute(activity, p)(resp)
              ResponseManager(resp) ! ResponseComplete(exec)
              MusicModel.reevaluate(exec.anyUpdate.getLatestAlbum.getOrElse(comp.getElement))
              exec
            }
          })
        }

        override def getProbability = 0.0
      }
    }
  }

  def fixAll = {
    ".btn-fix-all" #> (buildAggregatedResponsesForEachType map buttonCss)
  }
}
