package com.talvolor.bliss.ui.snippet

import net.liftweb.common.Box
import net.liftweb.http.S
import net.liftweb.util.CssSel
import net.liftweb.util.Helpers._

/**
 * Something with a known number of items, split into pages by a [[PagedSnippet]].
 */
trait Paged {
  def totalSize: Long
}

object PagedSnippet {
  val START_AT = "startAt"

  val PARAM_PAGE = "page"

  def page: Box[String] = S.param(PARAM_PAGE)

  def pageOrAny: String = page openOr AlbumOverview.PAGE_LINK_ALL

  def startAt(): Int = S.param(START_AT).flatMap(s => tryo(s.toInt)).openOr(0) max 0
}

/**
 * A snippet showing one page of items. The page is chosen by the request parameters START_AT and
 * the items count (remembered per element name in a cookie).
 */
trait PagedSnippet {

  def elementName: String

  def paged: Paged

  def startAt: Int = PagedSnippet.startAt()

  def itemsCount: Int = CompliancyRender.getItemsCount(elementName).toInt

  def nextBatchStartAt: Int = startAt + itemsCount

  /** Index of the last item on this page (inclusive) */
  def endAt: Int = nextBatchStartAt - 1

  /**
   * The parameters of the current query with the paging parameters of this page.
   */
  def pageParametersMap: Map[String, String] = queryParameters ++ Map(
    PagedSnippet.START_AT -> startAt.toString,
    PagedSnippet.PARAM_PAGE -> PagedSnippet.pageOrAny,
    CompliancyRender.ALBUMS_COUNT -> itemsCount.toString)

  private def queryParameters: Map[String, String] = (for {
    query <- S.queryString.toList
    pair <- query.split("&")
    keyAndValue = pair.split("=", 2) if keyAndValue.length == 2 && keyAndValue(1).nonEmpty
  } yield urlDecode(keyAndValue(0)) -> urlDecode(keyAndValue(1))).toMap

  private def link(params: Map[String, String]): String =
    S.uri + params.map { case (k, v) => urlEncode(k) + "=" + urlEncode(v) }.mkString("?", "&", "")

  def replacePageParam(param: String, value: String): String = link(pageParametersMap + (param -> value))

  def replacePageParam(params: List[(String, String)]): String = link(pageParametersMap ++ params)

  def removePageParam(params: List[String]): String = link(pageParametersMap -- params)

  private def lastPageStartAt: Long = if (paged.totalSize <= 0) 0 else ((paged.totalSize - 1) / itemsCount) * itemsCount

  def describePosition: String =
    if (paged.totalSize <= 0) "0 of 0"
    else s"${startAt + 1} - ${math.min(nextBatchStartAt.toLong, paged.totalSize)} of ${paged.totalSize}"

  /** @param page the index of the first item of a page */
  def isNotLastPage(page: Int): Boolean = page + itemsCount < paged.totalSize

  def firstPageButton: CssSel = pageLink(".pagination-first", 0)

  def lastPageButton: CssSel = pageLink(".pagination-last", lastPageStartAt)

  /** A Lift selector names one element, so the link is bound inside its item. */
  private def pageLink(item: String, startAt: Long): CssSel =
    item #> ("a [href]" #> replacePageParam(PagedSnippet.START_AT, startAt.toString))

  /**
   * The pager: first, previous, next and last page links and the position.
   */
  def pager: CssSel = {
    val prev: CssSel =
      if (startAt > 0) pageLink(".pagination-prev", math.max(0, startAt - itemsCount))
      else ".pagination-prev [class+]" #> "disabled"
    val next: CssSel =
      if (isNotLastPage(startAt)) pageLink(".pagination-next", nextBatchStartAt)
      else ".pagination-next [class+]" #> "disabled"
    firstPageButton & lastPageButton & prev & next & ".pagination-position *" #> describePosition
  }
}
