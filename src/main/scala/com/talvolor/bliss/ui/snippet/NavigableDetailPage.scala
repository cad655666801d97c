package com.talvolor.bliss.ui.snippet

import net.liftweb.common.Box
import net.liftweb.http.{S, RequestVar}
import xml.{Group, Text, NodeSeq}
import scala.collection.JavaConversions._
import org.apache.commons.lang.StringUtils
import com.talvolor.bliss.music.conceptual.model.{Compliancy, ArtistImpl}
import com.talvolor.bliss.model.{Album, Artist}

trait NavigableDetailPage {

  /**
   * Try to get Artist context from request
   */
  object artist extends RequestVar[Option[Artist]](S.param(ArtistDetail.PARAM_ARTIST_NAME).map(new ArtistImpl(_)))

  private def abbreviateAlbumNameNav(name: String): String = StringUtils.abbreviate(name, 18)

  def prevAlbumNav(html: NodeSeq): NodeSeq = {
    (for (comp <- detailCompliancy) yield {
      val batch = loadCompliancyList.veryLatestBatch
      val indexOf: Int = batch.indexOf(comp)

      indexOf match {
        case -1 => NodeSeq.Empty
        case other => {
          // if we're on a first album in a list - we need to check, whether there is a prev. batch
          if (indexOf == 0 && PagedSnippet.startAt > 0) {
            val prevBatchStartAt = PagedSnippet.startAt - albumsCount
            val prevBatch = loadCompliancyList(prevBatchStartAt).veryLatestBatch
            val prevComp = prevBatch.get(albumsCount - 1)

            navLink(prevComp, new Group(List(<i class="fa fa-arrow-left fa-fw"></i>, Text(abbreviateAlbumNameNav(prevComp.getElement.getName)))),
              new AlbumDetail.MapBasedFilterCaseClass(AlbumOverview.pageParametersMap + (PagedSnippet.START_AT -> prevBatchStartAt.toString)))
          }
          else if (indexOf == 0) {
            // we are on a first album int the list and there is no prev. batch
            NodeSeq.Empty
          }
          else {
            val prevComp = batch.get(indexOf - 1)

            navLink(prevComp, Text("← " + abbreviateAlbumNameNav(prevComp.getElement.getName)))
          }
        }
      }

    }) getOrElse NodeSeq.Empty

  }

  def albumListNav(html: NodeSeq): NodeSeq = <a href={AlbumOverview.listLink(artistContext.map("/artists/" + _.getName) getOrElse "/")} class="btn btn-sm btn-white">Back to album list</a>

  def nextAlbumNav(html: NodeSeq): NodeSeq = {
    (for (comp <- detailCompliancy) yield {
      val batch = loadCompliancyList.veryLatestBatch
      val indexOf: Int = batch.indexOf(comp)
      indexOf match {
        case -1 => NodeSeq.Empty
        case other => {
          // if we're on a last album in a list - we need to check, whether there is a next. batch
          if (indexOf + 1 == albumsCount) {
            val nextBatchStartAt = PagedSnippet.startAt + albumsCount
            val nextBatch = loadCompliancyList(nextBatchStartAt).veryLatestBatch
            if (!nextBatch.isEmpty) {
              val nextComp = nextBatch.get(0)

              navLink(nextComp, new Group(List(Text(abbreviateAlbumNameNav(nextComp.getElement.getName)), <i class="fa fa-arrow-right fa-fw"></i>)),
                new AlbumDetail.MapBasedFilterCaseClass(AlbumOverview.pageParametersMap + (PagedSnippet.START_AT -> nextBatchStartAt.toString)))
            }
            else {
              NodeSeq.Empty
            }
          }
          else {
            if (batch.size > indexOf + 1) {
              val nextComp = batch.get(indexOf + 1)

              navLink(nextComp, Text(abbreviateAlbumNameNav(nextComp.getElement.getName) + " →"))
            }
            else {
              NodeSeq.Empty
            }
          }
        }
      }

    }) getOrElse NodeSeq.Empty
  }

  /**
   * @return How many albums per one page?
   */
  private def albumsCount = CompliancyRender.getItemsCount(AlbumOverview.elementName).toInt

  def detailCompliancy: Option[Compliancy[Album]]

  def navLink(prevComp: Compliancy[Album], content: NodeSeq, albumListFilters: AlbumDetail.AlbumListFilter = AlbumDetail.sessionBasedAlbumListFilter): NodeSeq

  def loadCompliancyList = AlbumOverview.loadCompliancyList(albumsCount, artistContext)

  def loadCompliancyList(startAt: Int) = AlbumOverview.loadCompliancyList(startAt, albumsCount, artistContext)

  def artistContext: Box[Artist] = artist.get

}
