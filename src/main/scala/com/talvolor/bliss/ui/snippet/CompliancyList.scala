package com.talvolor.bliss.ui.snippet

import java.util.Date
import java.util.concurrent.{Executors, TimeUnit}

import com.talvolor.bliss.model.{Album, Artist}
import com.talvolor.bliss.music.conceptual.model
import com.talvolor.bliss.ui.model.Compliancy
import com.talvolor.bliss.ui.model.Compliancy._
import com.talvolor.bliss.ui.util.{HtmlHelper, JqUtil}
import net.liftweb.common.Box
import net.liftweb.common.Box.box2Option
import net.liftweb.common.{Empty, Full}
import net.liftweb.http.js.JE.{Call, JsEq, JsFunc, JsNotEq, JsRaw, JsTrue, JsVal, JsVar}
import net.liftweb.http.js.JsCmds.{JsCrVar, JsIf, Noop, jsExpToJsCmd}
import net.liftweb.http.js.jquery.JqJE.Jq
import net.liftweb.http.js.{HtmlFixer, JsCmd}
import net.liftweb.http.{S, TemplateFinder}
import JqUtil.{fadeHideAndRemove, jqId}
import scala.xml.NodeSeq
import net.liftweb.util.Helpers._
import AlbumOverview._

object RangeListenerSupport {
  final val executor = Executors.newSingleThreadScheduledExecutor()
}

class CompliancyList(compliancyState: Box[CompliancePartComplianceState],
                     pageRegex: Box[String],
                     artist: Box[Artist],
                     from: Int,
                     length: Int,
                     albumPath: Album => String) extends HtmlFixer with Paged {

  case class AlbumCompQuery(compState: Box[CompliancePartComplianceState],
                            startChar: Option[String],
                            artist: Box[Artist],
                            from: Int)

  def liveCompliancy = <div id={CompliancyRender.DIV_LIVE_COMPLIANCY}
                            class="js-masonry">
		{renderLatestCompliancy}
		</div>

  private def renderLatestCompliancy = veryLatestBatch.flatMap(activity)

  override def totalSize: Long = {
    albumCompQuery match {
      case AlbumCompQuery(Full(compState), Some(regex), Empty, _) if (shouldFilter) => Compliancy.size(regex, compState)
      case AlbumCompQuery(Full(compState), _, Empty, _) => Compliancy.size(compState)
      case AlbumCompQuery(Empty, Some(regex), Empty, _) if (shouldFilter) => Compliancy.size(regex)
      case AlbumCompQuery(Empty, _, Empty, _) => Compliancy.musicModelSize
      case AlbumCompQuery(Empty, _, Full(artist), _) => Compliancy.size(artist)
      case _ => {
        println(s"Failed to find size for $albumCompQuery")
        -1L
      }
    }
  }

  private def albumCompQuery = AlbumCompQuery(compliancyState, pageRegex, artist, from)

  def veryLatestBatch = {
    albumCompQuery match {
      case AlbumCompQuery(Full(compState), Some(regex), Empty, _) if (shouldFilter) => filterFromPageLink(regex, from, until, Compliancy.sortedCompliancy(RangeListener, compState, _, _, _))
      case AlbumCompQuery(Full(compState), _, Empty, _) => Compliancy.sortedCompliancy(RangeListener, compState, from, until)
      case AlbumCompQuery(Empty, Some(regex), Empty, _) if (shouldFilter) => filterFromPageLink(regex, from, until, compliancyStartsWith)
      case AlbumCompQuery(Empty, _, Empty, _) => Compliancy.sortedCompliancy(RangeListener, from, until)
      case AlbumCompQuery(Empty, Some(pageRegex), Full(artist), _) => Compliancy.sortedCompliancy(RangeListener, artist, from, until)
      case AlbumCompQuery(Empty, None, Full(artist), _) => Compliancy.sortedCompliancy(RangeListener, artist, from, until)
      case _ => {
        println(s"Failed to find query for $albumCompQuery")
        Nil
      }
    }
  }

  private def shouldFilter = pageRegex.openOr(".*") != ".*"

  // Turns a page link into the list of start characters it covers
  private def filterFromPageLink(pageLink: String,
                                 from: Int,
                                 to: Int,
                                 query: (Seq[String], Int, Int) => Seq[model.Compliancy[Album]]) = {

    pageLink match {
      case PAGE_LINK_DIGIT => query((0 to 10 toList).map(_.toString), from, to)
      case PAGE_LINK_NON_WORD => query(("!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\u00a2\u00a3\u00a5\u00a9\u00ae\u00b4\u00b5\u00bf" toList).map(_.toString), from, to)
      case normalChar => query(List(normalChar.charAt(0).toString, normalChar.charAt(2).toString), from, to)
    }
  }

  private def compliancyStartsWith(startChars: Seq[String], from: Int, to: Int) = {
    Compliancy.sortedCompliancy(RangeListener, startChars, from, to)
  }

  // Collects model changes between polls; unregisters itself unless pinged within a minute
  object RangeListener extends com.talvolor.util.RangeListener[model.Compliancy[Album]] {

    var removed: scala.collection.Map[Long, model.Compliancy[Album]] = scala.collection.Map()
    var added: scala.collection.Map[Long, model.Compliancy[Album]] = scala.collection.Map()
    var updated: scala.collection.Map[Long, model.Compliancy[Album]] = scala.collection.Map()

    var removeListenerFuture = reschedule

    def reschedule = RangeListenerSupport.executor.schedule(new Runnable {
      def run = {
        RangeListener.removeListener
      }
    }, 1, TimeUnit.MINUTES)

    def updated(compliancy: model.Compliancy[Album]) {
      synchronized {
        removed = removed - compliancy.getId
        added = added - compliancy.getId
        updated = updated + (compliancy.getId -> compliancy)
      }
    }

    def deleted(compliancy: model.Compliancy[Album]) {
      synchronized {
        updated = updated - compliancy.getId
        added = added - compliancy.getId
        removed = removed + (compliancy.getId -> compliancy)
      }
    }

    def added(compliancy: model.Compliancy[Album]) {
      synchronized {
        updated = updated - compliancy.getId
        removed = removed - compliancy.getId
        added = added + (compliancy.getId -> compliancy)
      }
    }

    def clear {
      synchronized {
        removed = scala.collection.Map()
        added = scala.collection.Map()
        updated = scala.collection.Map()
      }
    }

    def ping {
      removeListenerFuture.cancel(false)
      removeListenerFuture = reschedule
    }

    def removeListener {
      Compliancy.removeMusicModelRangeListener(this)
    }
  }

  private def until = from + length - 1

  private def currentStatus(compliancy: model.Compliancy[Album]) = Compliancy.albumStartsWith(compliancy, pageRegex)

  def compliancySinceJs(timestamp: Long): Seq[JsCmd] = {

    def mapToJs(toMap: Iterable[model.Compliancy[Album]], mapper: model.Compliancy[Album] => JsCmd) = {
      toMap.map {
        mapper
      }
    }

    RangeListener.ping
    var js: Seq[JsCmd] = Seq.empty

    RangeListener.synchronized {
      val removedJs = mapToJs(RangeListener.removed.values, jsToRemoveCompliancy)
      val addedJs = mapToJs(RangeListener.added.values, add)
      val modifiedJs = RangeListener.updated.values.map(jsToAddOrModifyCompliancy(_, length))

      js = (removedJs ++ addedJs ++ modifiedJs).toSeq

      RangeListener.clear
    }

    js
  }

  private def subtract(a: Seq[model.Compliancy[Album]], b: Seq[model.Compliancy[Album]]): Seq[model.Compliancy[Album]] = {
    a filter (inA => !b.contains(inA))
  }

  private def occCounts[B](seq: Seq[B]): scala.collection.mutable.Map[B, Int] = {
    val occ = new scala.collection.mutable.HashMap[B, Int] {
      override def default(key: B) = 0
    }
    for (y <- seq) occ(y) += 1
    occ
  }

  private def describeFilter = (compliancyState, from)

  private def logAndFilterByModifiedAfter(compliancy: model.Compliancy[Album], timestamp: Long): Boolean = compliancy.getCompliance.getTimestamp after new Date(timestamp)

  private def jsToAddOrModifyCompliancy(compliancy: model.Compliancy[Album]): JsCmd = {

    JsIf(JsNotEq(Jq(JsRaw(("#" + HtmlHelper.domIdForCompliancy(compliancy)).encJs)) ~> JsVal("length"), JsTrue),
      add(compliancy),
      jsToModifyCompliancy(compliancy))
  }

  def jqDivLiveCompliancy = Jq(JsRaw(("#" + CompliancyRender.DIV_LIVE_COMPLIANCY).encJs))

  def jsToAddOrModifyCompliancy(compliancy: model.Compliancy[Album], maxDisplayableRecords: Int): JsCmd = {
    jsToAddOrModifyCompliancy(compliancy) &
      fadeHideAndRemove(Jq(JsRaw(("#" + CompliancyRender.DIV_LIVE_COMPLIANCY + " > div:gt(" + (maxDisplayableRecords - 1) + ")").encJs)), Noop)
  }

  private def add(compliancy: model.Compliancy[Album]) = {
    JsCrVar("newDiv", Jq(JsRaw(fixHtml("comet stuff", activity(compliancy)).toString)) ~> JsFunc("hide")) &
      (Jq(JsVar("newDiv")) ~> JsFunc("insertInOrder", "#" + CompliancyRender.DIV_LIVE_COMPLIANCY)) &
      (JsRaw("newDiv") ~> JsFunc("fadeIn", "slow", JsRaw("function() { $(this).css('display', 'inline-block') }"))) &
      Call("reInitGridElement", Jq(JsRaw(("#" + HtmlHelper.domIdForCompliancy(compliancy)).encJs))) &
      (Jq(".js-masonry") ~> JsFunc("imagesLoaded",
        JsRaw("""function() { $('.js-masonry').masonry('reloadItems');
$('.js-masonry').masonry();
}""")))
  }

  private def jsToModifyCompliancy(compliancy: model.Compliancy[Album]) = {
    JsCrVar("oldDiv", Jq(JsRaw(("#" + HtmlHelper.domIdForCompliancy(compliancy) + " > div").encJs))) &
      JsCrVar("newDiv", Jq(JsRaw(fixHtml("comet stuff", internalActivity(compliancy)))) ~> JsFunc("hide")) &
      (Jq(JsRaw(("#" + HtmlHelper.domIdForCompliancy(compliancy)).encJs)) ~> JsFunc("append", JsVar("newDiv"))) &
      (JsRaw("newDiv") ~> JsFunc("fadeIn", "slow")) &
      (JsRaw("oldDiv") ~> JsFunc("fadeOut", "slow")) &
      (JsVar("oldDiv") ~> JsFunc("remove")) &
  Call("reInitGridElement", Jq(JsRaw(("#" + HtmlHelper.domIdForCompliancy(compliancy)).encJs))) &
      (Jq(".js-masonry") ~> JsFunc("imagesLoaded",
        JsRaw(
          "function() { \n          $('.js-masonry').masonry('reloadItems');\n    \t$('.js-masonry').masonry();\n    \t}")))
  }

  def jsToRemoveCompliancy(compliancy: model.Compliancy[Album]): JsCmd = jsToRemoveCompliancy(compliancy, Noop)

  private def jsToRemoveCompliancy(compliancy: model.Compliancy[Album], extra: JsCmd): JsCmd = {
    JsIf(JsEq(Jq(JsRaw(("#" + HtmlHelper.domIdForCompliancy(compliancy)).encJs)) ~> JsVal("length"), JsTrue),
      fadeHideAndRemove(
        jqId(HtmlHelper.domIdForCompliancy(compliancy)), extra) &
        (Jq(".js-masonry") ~> JsFunc("imagesLoaded",
          JsRaw(
            "function() { \n\t\t    \t$('.js-masonry').masonry();\n\t\t    \t}")))
      , Noop)
  }

  def clearJs = {
    fadeHideAndRemove(Jq(JsRaw("#liveCompliancy > *".encJs)), Noop)
  }

  def creations(lastCompliancy: Seq[model.Compliancy[Album]], latestCompliancy: Seq[model.Compliancy[Album]]): Seq[JsCmd] = {
    applyJsExpForAdditions(latestCompliancy, lastCompliancy, jsToAddOrModifyCompliancy)
  }

  def modifications(lastCompliancy: Seq[model.Compliancy[Album]], latestCompliancy: Seq[model.Compliancy[Album]]): Seq[JsCmd] = {
    applyJsExpForModifications(latestCompliancy, lastCompliancy, jsToModifyCompliancy)
  }

  private def applyJsExpForAdditions(first: Seq[model.Compliancy[Album]], last: Seq[model.Compliancy[Album]], jsCmd: model.Compliancy[Album] => JsCmd): Seq[JsCmd] = {
    first.filter(outerCompliancy => !seqContainsAlbum(last, outerCompliancy)).map(jsCmd)
  }

  private def applyJsExpForModifications(first: Seq[model.Compliancy[Album]], last: Seq[model.Compliancy[Album]], jsCmd: model.Compliancy[Album] => JsCmd): Seq[JsCmd] = {
    first
      .filter(outerCompliancy => seqContainsAlbumModifications(last, outerCompliancy))
      .map(jsCmd)
  }

  def deletions(lastCompliancy: Seq[model.Compliancy[Album]], latestCompliancy: Seq[model.Compliancy[Album]]): Seq[JsCmd] = {
    applyJsExpForAdditions(lastCompliancy, latestCompliancy, jsToRemoveCompliancy)
  }

  private def seqContainsAlbum(seq: Seq[model.Compliancy[Album]], album: model.Compliancy[Album]): Boolean = {
    seq.exists(innerCompliancy => innerCompliancy.getElement.equals(album.getElement))
  }

  private def seqContainsAlbumModifications(seq: Seq[model.Compliancy[Album]], album: model.Compliancy[Album]): Boolean = {
    seq.exists(innerCompliancy => innerCompliancy.getElement.equals(album.getElement) &&
      (!innerCompliancy.getCompliance.getState().equals(album.getCompliance.getState()) || !innerCompliancy.getCompliance.getProgress().equals(album.getCompliance.getProgress())))
  }

  private def activity(compliancy: model.Compliancy[Album]): NodeSeq = {
    val activity = new CompliancyDetail(compliancy, albumPath)
    activity.bindCompliancy(CompliancyRender.installedHtml)
  }

  private def internalActivity(compliancy: model.Compliancy[Album]): NodeSeq = {
    val activity = new CompliancyDetail(compliancy, albumPath)
    activity.bindCompliancy(CompliancyRender.activityContainer)
  }
}

object CompliancyRender {
  val DIV_LIVE_COMPLIANCY = "liveCompliancy"

  val activityContainer = <div class="file-box">
    	<div class="file">
      <div class="album-overview-grid-box-container">
			<div class="album-overview-thumbnail-grid-box image">
    			<img class="album-overview-thumbnail img-responsive center-block" src="/images/blank_cd_cover.png"></img>
	        </div>
    		<div class="file-name">
			<div class="album-overview-summary-grid-box">
				<h2 class="m-t-xs"><span class="album-overview-summary-album-name">Tumbleweed Then Winks</span></h2>
				<h4><span class="album-overview-summary-artist-name">Blast Nonconformist And The Girls</span></h4>
			</div>
			<div class="album-overview-detail-grid-box row">
    			<div class="col-xs-3 vcenter">
				<i class="fa fa-2x compliance-overview-icon"></i>
    			</div><!--
				--><span class="col-xs-5 p-h-xxs compliance-title vcenter">Non-compliant</span><!--
    			--><span class="col-xs-4 p-h-xxs vcenter"><a class="btn btn-white btn-xs btn-compliance-explanation" role="button" data-toggle="collapse" href="#fillIn" aria-expanded="false" aria-controls="collapseExample"><i class="fa fa-chevron-down"></i>why?</a></span>
    		</div> 
   			<div class="collapse compliance-assessment-parts">
    			<div class="compliance-error-summary alert alert-danger clearable pre-scrollable"></div>
    			<div class="compliance-detail-if-no-parts"></div>
    			<div class="compliance-assessment-part">
    				<span><i class="fa compliance-detail-icon"></i></span>
   					<span class="compliance-detail-description">Cover art</span>
    			</div>
    			{TemplateFinder.findAnyTemplate("templates-hidden" :: "btn-responses" :: Nil).getOrElse(NodeSeq.Empty)}
    			<a class="btn-rescan btn btn-sm btn-white ladda-button" data-spinner-color="#1ab394" data-style="zoom-in" title="Rescan"><i class="fa fa-refresh"></i>&nbsp;Rescan</a>
   			</div>
			<div class="album-overview-detail-deep-links">
    		</div>
    		</div> 
        </div>
    	</div>
    	</div>

  val installedHtml = <div class="album-overview-grid-box col-sm-3" id="" style="display:hidden;">{activityContainer}</div>

  val ALBUMS_COUNT = "albumsCount"

  // Remembers a count passed as request parameter in a cookie
  def setItemsCount(elementType: String): Box[String] = {
    S.param(ALBUMS_COUNT) match {
      case Full(count) => {
        S.addCookie(AlbumCountCookie.create(elementType, count))
        Full(count)
      }
      case _ => Empty
    }
  }

  def getItemsCount(elementType: String): Long = {
    setItemsCount(elementType).map(_.toLong).getOrElse(
      AlbumCountCookie.lookup(elementType).map(_.toLong).getOrElse(DEFAULT_ALBUM_COUNT.toLong))
  }
}
