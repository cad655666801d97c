/*
 * Renders the album overview page as Lift snippets, showing either the live compliance list or a
 * grid of cover art alternatives, depending on the show request parameter. The class builds CSS
 * selector transforms for the navigation controls: the first-letter filter, the compliance-state
 * filter, the album-count choice and the view toggle. Each control's link is built with
 * replacePageParam so that the other page parameters carry over. The companion object holds the
 * parameter names, the letter regexes and the labels. It also turns the complianceState parameter
 * into a state filter and builds the CompliancyList from the current request's parameters.
 */
package com.talvolor.bliss.ui.snippet

import net.liftweb.util.Helpers._
import xml.{Text, NodeSeq}
import com.talvolor.bliss.ui.model._
import org.apache.commons.lang.time.{DateUtils, DateFormatUtils}
import org.apache.commons.lang.StringUtils
import collection.Map
import java.util.Calendar
import net.liftweb.http.S
import net.liftweb.common.{Empty, Full, Box}
import com.talvolor.bliss.music.conceptual.model.{ComplianceAssessmentIdentification, ComplianceAssessmentIdentifications, ComplianceState}
import com.talvolor.bliss.music.policy.tagsync.tracknumberformat.TrackNumberFormatAggregatedFacadeTagComplianceAssessmentPart
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.GroupedMissingArtAssessment
import xml.{Node, UnprefixedAttribute}
import net.liftweb.http.TemplateFinder
import net.liftweb.util.{AnyVar, CssSel}
import com.talvolor.bliss.music.policy.fileorg.DefaultFilenameComplianceAssessmentPart
import com.talvolor.bliss.music.policy.tagsync.MissingTagCompliancePart
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.GroupedDataSizeAssessment
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.GroupedTooSmallAssessment
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.GroupedTooLargeAssessment
import com.talvolor.bliss.model.{Artists, Artist}

/**
 * Both views read the same compliancyList var: paged and the cover art view each take it through
 * AnyVar.whatVarIs.
 */
class AlbumOverview extends PagedSnippet with PolledAlbumList {
  import AlbumOverview._

  /**
   * Matches a scheme of 2 to 121 characters and a colon, then one of the listed characters
   * followed by 1 to 333 characters or %XX escapes, then an optional # fragment.
   */
  val urlRegex = """(([A-Za-z][A-Za-z0-9+.-]{1,120}:[A-Za-z0-9/](([A-Za-z0-9$_.+!*;/?:@&~=-])|%[A-Fa-f0-9]{2}){1,333}(#([a-zA-Z0-9][a-zA-Z0-9$_.+!*;/?:@&~=%-]{0,1000}))?))"""

  override val elementName = AlbumOverview.elementName

  /**
   * Only the exact value art-alt switches to the alternatives view; any other value, or no show
   * parameter, renders the live list.
   */
  def list(html: NodeSeq): NodeSeq = showParam match {
    case Full(PAGE_LINK_ART_ALT) => {
      coverArtAlternativesList
    }
    case other => {
      liveList(html)
    }
  }

  /**
   * Starts from the request's startAt offset and uses the current itemsCount, with no artist
   * filter.
   */
  override def loadCompliancyList: CompliancyList = AlbumOverview.loadCompliancyList(itemsCount, Empty)

  /**
   * Renders the hidden template once per compliancy in the latest batch and joins the results; if
   * the template can't be found, the result is empty.
   */
  private def coverArtAlternativesList: Seq[Node] = {
    TemplateFinder.findAnyTemplate(List("templates-hidden", "cover-art-alternatives")).map {
      template =>
        // The following emits a comet actor selector e.g. "comet?type=CurrentArt&name=10"
        AnyVar.whatVarIs(compliancyList).veryLatestBatch.map {
          comp =>
            ".album-title *" #> comp.getElement().getName() &
              ".artist-name *" #> Artists.artistIterableName(comp.getElement().getArtists()) &
              ".current-art [data-lift+]" #> ("comet?type=CurrentArt&name=" + urlEncode(comp.getId().toString())) &
              ".alternatives [data-lift+]" #> ("comet?type=CoverArtAlternatives&name=" + urlEncode(comp.getId().toString()))
        }.flatMap(_.apply(template))
    }.toOption.getOrElse(NodeSeq.Empty)
  }

  private def bindPageSelector(page: String, html: NodeSeq) =
    bind("page", html, AttrBindParam("href", Text(page), "href"))

  /**
   * With no complianceState parameter, the key all is used and gives the label all; an unknown key
   * also falls back to all. Labels are cut to 15 characters, so "Incorrect capitalisation" becomes
   * "Incorrect ca...".
   */
  def currentCompliancePage(html:NodeSeq): Text = {
    val param = S.param(PARAM_COMPLIANCE_STATE)
    val descr = compliancePageToDescription get param.toOption.getOrElse(PAGE_LINK_ALL_COMPLIANCE)
    val abbreviated = StringUtils.abbreviate(descr.getOrElse(ANY_COMPLIANCE_DESCRIPTION), 15)
    Text(abbreviated)
  }

  override def paged:CompliancyList = AnyVar.whatVarIs(compliancyList)

  /**
   * Counts only the latest batch, not every album that matches the filter.
   */
  private def allCompliancyLength:Int = AnyVar.whatVarIs(compliancyList).veryLatestBatch.length;

  /**
   * A date on today's date shows as a 12-hour time such as 03:40 with no am or pm; other dates
   * show as day and short month, such as 5 Mar.
   */
  def javaCalendarToString(calendar: Calendar): String = calendar match {
    case null => "unknown"
    case t if(DateUtils.isSameDay(Calendar.getInstance, t)) => DateFormatUtils.format(t.getTime(),"hh:mm")
    case c => DateFormatUtils.format(c.getTime(), "d MMM")
  }

  // Selected when the request URI is the index page.
  def selectedClassInProgressIfCurrent = matchCurrentPage(List("/", "/index.html"))
  /**
   * func runs only when S.uri exactly equals one of the given pages.
   */
  def ifCurrentPage(pages: List[String], func: () => Text): Box[Text] = pages.exists(_ == S.uri) match {
    case true => Full(func())
    case false => Empty
  }
  /**
   * The comparison is exact, so /index does not match /index.html; a match yields a
   * class="selected" attribute, anything else an empty Text.
   */
  def matchCurrentPage(pages: List[String]) = pages.exists(_ == S.uri) match {
    case true => new UnprefixedAttribute("class", "selected", null)
    case false => Text("")
  }

  def mapCurrentPage(pages: List[String], matches: () => NodeSeq, doesntMatch : () => NodeSeq) = {

  }

  /**
   * When the request has no page parameter, only the link equal to ALL_DESCRIPTION (any) is marked
   * as current.
   */
  def pageLinkClass(pageLink: String): String = {
    val all = ALL_DESCRIPTION
    PagedSnippet.page match {
      case Full(`pageLink`) => "currentPageLink"
      case Empty => if (all == pageLink) "currentPageLink" else "pageLink"
      case _ => "pageLink"
    }
  }

  def currentAlbumsCount(html: NodeSeq):Text = Text(itemsCount.toString)

  /**
   * Each count link takes its value from its own text, so a link reading 24 sets the album count
   * to 24 and is marked active when itemsCount is 24.
   */
  def albumsCountLinks(): CssSel = {
    ".file-control [href]" #> ((ns:NodeSeq) => replacePageParam(CompliancyRender.ALBUMS_COUNT, ns.text)) &
      ".file-control [class+]" #> ((ns:NodeSeq) => if(itemsCount.toString == ns.text) "active" else "")
  }

  /**
   * Resetting START_AT to 0 makes a new filter start from the first page instead of an offset that
   * may lie past its results.
   */
  def replacePageParamAndClearStartAt(param: String, value: String) = replacePageParam(List(param->value, PagedSnippet.START_AT->"0"))

  /**
   * Adds the view choice so that paging links keep the current view; album-overview is the
   * default.
   */
  override def pageParametersMap = super.pageParametersMap + (PARAM_SHOW -> showParam.toOption.getOrElse(PAGE_LINK_RESPONSES))

  /**
   * Both links are always rewritten; the list link is marked active only for art-alt, otherwise
   * the grid link is.
   */
  def show():CssSel = {
    val setUpLinks = ".album-overview-show-grid [href]" #> replacePageParam(PARAM_SHOW, PAGE_LINK_RESPONSES) &
      ".album-overview-show-list [href]" #> replacePageParam(PARAM_SHOW, PAGE_LINK_ART_ALT)

    showParam match {
      case Full(PAGE_LINK_ART_ALT) => {
        setUpLinks & ".album-overview-show-list [class+]" #> "active"
      }
      case other => {
        setUpLinks & ".album-overview-show-grid [class+]" #> "active"
      }
    }
  }

  /**
   * Builds 29 letter links: any, digits, the 26 letters a to z ('a' until '{', since '{' follows
   * 'z'), and non-word characters. Each link stores its regex as the page parameter.
   */
  def startsWith():CssSel = {
    case class StartsWithPage(regex:String, href:String, desc:String)

    val allPage: StartsWithPage = StartsWithPage (PAGE_LINK_ALL,     replacePageParamAndClearStartAt(PagedSnippet.PARAM_PAGE, PAGE_LINK_ALL),     ALL_DESCRIPTION)
    val digitPage = StartsWithPage (PAGE_LINK_DIGIT,   replacePageParamAndClearStartAt(PagedSnippet.PARAM_PAGE, PAGE_LINK_DIGIT),   DIGIT_DESCRIPTION)
    // For 'b' the regex is b|B.* and the label is b.
    val letterPages: List[StartsWithPage] = ('a' until '{').map (i => StartsWithPage (pageLink (i.toString),   replacePageParamAndClearStartAt(PagedSnippet.PARAM_PAGE, pageLink (i.toString)),   i.toString)).toList
    val nonWordPage: StartsWithPage = StartsWithPage (PAGE_LINK_NON_WORD,   replacePageParamAndClearStartAt(PagedSnippet.PARAM_PAGE, PAGE_LINK_NON_WORD),   NON_WORD_DESCRIPTION)
    val startsWithPages = allPage :: digitPage :: letterPages ::: nonWordPage :: Nil

    "div *" #> startsWithPages.map {
      startsWithPage => {
        ".file-control [href]" #> startsWithPage.href &
          ".file-control *" #> startsWithPage.desc &
          ".file-control [class+]" #> {
            // With no page parameter, the any link is the active one.
            PagedSnippet.page match {
              case Full(page:String) if startsWithPage.regex == page => "active"
              case Empty if startsWithPage.regex == PAGE_LINK_ALL => "active"
              case _ => ""
            }}
      }
  }}

  /**
   * Lists all, compliant and non-compliant with root-level counts, then one non-compliant entry
   * per configured assessment type whose count is above zero.
   */
  def complianceFilter():CssSel = {
    case class ComplianceFilterPage(href:String, desc:String, count:Option[Long])

    def getCount(capId: ComplianceAssessmentIdentification, state: ComplianceState):Long = {
      Compliancy.size(Compliancy.CompliancePartComplianceState(capId, state))
    }

    // Instead of setting a value, all removes the complianceState parameter and the offset; the
    // all entry carries no count.
    val allPage =                ComplianceFilterPage(removePageParam(List(PARAM_COMPLIANCE_STATE, PagedSnippet.START_AT)),
      PAGE_LINK_ALL_COMPLIANCE_DESCRIPTION, None)
    val compliantPage =          ComplianceFilterPage(replacePageParamAndClearStartAt(PARAM_COMPLIANCE_STATE, PAGE_LINK_COMPLIANT_COMPLIANCE),
      PAGE_LINK_COMPLIANT_COMPLIANCE_DESCRIPTION, Some(getCount(ComplianceAssessmentIdentifications.ROOT, ComplianceState.COMPLIANT)))
    val nonCompliantPage =       ComplianceFilterPage(replacePageParamAndClearStartAt(PARAM_COMPLIANCE_STATE, PAGE_LINK_NONCOMPLIANT_COMPLIANCE),
      PAGE_LINK_NONCOMPLIANT_COMPLIANCE_DESCRIPTION, Some(getCount(ComplianceAssessmentIdentifications.ROOT, ComplianceState.NONCOMPLIANT)))

    // A per-type entry's value is noncompliant:<capId>, which
    // compliancePartComplianceStateForParam parses back into that assessment.
    val complianceFilterPages:List[ComplianceFilterPage] = allPage :: compliantPage :: nonCompliantPage :: (
      Configuration().complianceAssessmentTypes.map(capId =>
        ComplianceFilterPage(replacePageParamAndClearStartAt(PARAM_COMPLIANCE_STATE, PAGE_LINK_NONCOMPLIANT_COMPLIANCE+':'+capId.toString), capId.getSummary, Some(getCount(capId, ComplianceState.NONCOMPLIANT)))
        )
        .filter(i => i.count.map(_>0).getOrElse(false))
        .toList) ::: Nil

    ("@current-compliance-filter" #>
      StringUtils.abbreviate(compliancePageToDescription get S.param(PARAM_COMPLIANCE_STATE).toOption.getOrElse(PAGE_LINK_ALL_COMPLIANCE) getOrElse(ANY_COMPLIANCE_DESCRIPTION), 15)) &
      ("li *" #> complianceFilterPages.map(filterPage =>
        ".a-compliance-filter-page [href]" #> filterPage.href &
        ".span-filter-page-desc" #> filterPage.desc &
        ".badge *" #> filterPage.count
      ))
  }

}

object AlbumOverview {
  /**
   * Appends AlbumDetail's filter string to the given root path.
   */
  def listLink(rootPath:String) = {
    rootPath+AlbumDetail.albumListFilterString()
  }

  val DEFAULT_ALBUM_COUNT = "12"

  /**
   * Uses "12" when setItemsCount returns no value.
   */
  def currentAlbumsCount = CompliancyRender.setItemsCount("Albums") openOr DEFAULT_ALBUM_COUNT

  /**
   * The page regex is stored URL-decoded, and a missing complianceState becomes all.
   */
  def pageParametersMap = Map(PagedSnippet.START_AT -> PagedSnippet.startAt.toString,
    PagedSnippet.PARAM_PAGE -> urlDecode(PagedSnippet.pageOrAny),
    CompliancyRender.ALBUMS_COUNT  -> CompliancyRender.getItemsCount(elementName).toString,
    PARAM_COMPLIANCE_STATE -> S.param(PARAM_COMPLIANCE_STATE).toOption.getOrElse(PAGE_LINK_ALL_COMPLIANCE))

  val elementName = "albums"

  /**
   * The value all, or a value that doesn't fit the pattern, gives Empty, meaning no state filter.
   * For example, noncompliant:Genre gives the Genre assessment with state NONCOMPLIANT.
   */
  def compliancePartComplianceStateForParam(param:String):Box[Compliancy.CompliancePartComplianceState] = param match {
    case PAGE_LINK_ALL_COMPLIANCE => Empty
    // Without an assessment id the state applies to the root assessment
    case CompliancePartComplianceStateParam(state, null) =>
      Full(Compliancy.CompliancePartComplianceState(ComplianceAssessmentIdentifications.ROOT, ComplianceState.valueOf(state.toUpperCase())))
    case CompliancePartComplianceStateParam(state, capId) =>
      Full(Compliancy.CompliancePartComplianceState(ComplianceAssessmentIdentification.valueOf(capId), ComplianceState.valueOf(state.toUpperCase())))
    case _ => Empty
  }

  /**
   * Reads the offset from PagedSnippet.startAt; use the other overload to pass an offset
   * explicitly.
   */
  def loadCompliancyList(itemCount: Int, artist: Box[Artist]): CompliancyList = {
    new CompliancyList(S.param(PARAM_COMPLIANCE_STATE) flatMap compliancePartComplianceStateForParam,
      Full(PagedSnippet.pageOrAny), artist, PagedSnippet.startAt(), itemCount, CompliancyDetail.albumPath(_))
  }

  def loadCompliancyList(startAt: Int, itemCount: Int, artist: Box[Artist]): CompliancyList = {
    new CompliancyList(S.param(PARAM_COMPLIANCE_STATE) flatMap compliancePartComplianceStateForParam,
      Full(PagedSnippet.pageOrAny), artist, startAt, itemCount, CompliancyDetail.albumPath(_))
  }

  /**
   * pageLink("c") yields c|C.*.
   */
  private def pageLink(character: String) = character+"|"+character.toUpperCase+""".*"""

  val PAGE_LINK_DIGIT = """\d.*"""
  val PAGE_LINK_NON_WORD = """\W.*"""
  val PAGE_LINK_ALL = """.*"""
  val ALL_DESCRIPTION = "any"
  val DIGIT_DESCRIPTION = "0...9"
  val NON_WORD_DESCRIPTION = "/*#~..."

  /**
   * Maps each page regex back to its label, for example c|C.*, to c.
   */
  val regexToDescription = Map(PAGE_LINK_ALL    -> ALL_DESCRIPTION,
                               PAGE_LINK_DIGIT  -> DIGIT_DESCRIPTION,
                               PAGE_LINK_NON_WORD -> NON_WORD_DESCRIPTION) ++
            ('a' until '{').map (i => (pageLink (i.toString), i.toString))

  val ANY_COMPLIANCE_DESCRIPTION = "all"

  val PARAM_SHOW = "show"

  val PAGE_LINK_RESPONSES = "album-overview"
  val PAGE_LINK_RESPONSES_DESCRIPTION = "Album overview"
  val PAGE_LINK_ART_ALT = "art-alt"
  val PAGE_LINK_ART_ALT_DESCRIPTION = "Cover art alternatives"

  /**
   * The value stays a Box, so callers can tell a missing parameter from a given one.
   */
  def showParam = S.param(PARAM_SHOW)

  val PARAM_COMPLIANCE_STATE = "complianceState"

  val PAGE_LINK_ALL_COMPLIANCE = "all"
  val PAGE_LINK_ALL_COMPLIANCE_DESCRIPTION = "all"

  val PAGE_LINK_COMPLIANT_COMPLIANCE = "compliant"
  val PAGE_LINK_COMPLIANT_COMPLIANCE_DESCRIPTION = "compliant"

  val PAGE_LINK_NONCOMPLIANT_COMPLIANCE = "noncompliant"
  val PAGE_LINK_NONCOMPLIANT_COMPLIANCE_DESCRIPTION = "non-compliant"

  /**
   * Group one is the state word, such as noncompliant; the optional group two, after a colon, is
   * an assessment id made of word characters and spaces.
   */
  val CompliancePartComplianceStateParam = """(\w+):?([\w ]+)?""".r

  /**
   * Keys are complianceState values and values are short labels; currentCompliancePage and
   * complianceFilter fall back to all for any key not listed here.
   */
  val compliancePageToDescription = Map (PAGE_LINK_ALL_COMPLIANCE -> ANY_COMPLIANCE_DESCRIPTION,
                                         PAGE_LINK_COMPLIANT_COMPLIANCE -> PAGE_LINK_COMPLIANT_COMPLIANCE_DESCRIPTION,
                                         PAGE_LINK_NONCOMPLIANT_COMPLIANCE -> PAGE_LINK_NONCOMPLIANT_COMPLIANCE_DESCRIPTION,
                                         PAGE_LINK_NONCOMPLIANT_COMPLIANCE+':'+GroupedMissingArtAssessment.MISSING.toString -> GroupedMissingArtAssessment.MISSING.getSummary,
                                         PAGE_LINK_NONCOMPLIANT_COMPLIANCE+':'+GroupedDataSizeAssessment.TOO_LARGE_KB.toString -> GroupedDataSizeAssessment.TOO_LARGE_KB.getSummary,
                                         PAGE_LINK_NONCOMPLIANT_COMPLIANCE+':'+GroupedTooSmallAssessment.TOO_SMALL.toString -> GroupedTooSmallAssessment.TOO_SMALL.getSummary,
                                         PAGE_LINK_NONCOMPLIANT_COMPLIANCE+':'+GroupedTooLargeAssessment.TOO_LARGE.toString -> GroupedTooLargeAssessment.TOO_LARGE.getSummary,
                                         PAGE_LINK_NONCOMPLIANT_COMPLIANCE+':'+ "Genre" -> "Non-canonical genres",
                                         PAGE_LINK_NONCOMPLIANT_COMPLIANCE+':'+TrackNumberFormatAggregatedFacadeTagComplianceAssessmentPart.CAP_ID.toString -> TrackNumberFormatAggregatedFacadeTagComplianceAssessmentPart.CAP_ID.getSummary,
                                         PAGE_LINK_NONCOMPLIANT_COMPLIANCE+':'+DefaultFilenameComplianceAssessmentPart.CAP_ID.toString -> DefaultFilenameComplianceAssessmentPart.CAP_ID.getSummary,
                                         PAGE_LINK_NONCOMPLIANT_COMPLIANCE+':'+ "CaseRule" -> "Incorrect capitalisation",
                                         PAGE_LINK_NONCOMPLIANT_COMPLIANCE+':'+MissingTagCompliancePart.CAP_ID.toString -> MissingTagCompliancePart.CAP_ID.getSummary
                                         )

}
