package com.talvolor.bliss.ui.comet

import net.liftweb.http.{CometActor, RenderOut}
import xml.{Text, NodeSeq}
import net.liftweb.util.Helpers._
import net.liftweb.util.CssSel
import com.talvolor.util.RangeListener
import com.talvolor.bliss.ui.model.ActivityStream
import net.liftweb.http.js.JsCmd
import net.liftweb.common.{Logger, Full}
import net.liftweb.http.js.jquery.JqJE.Jq
import net.liftweb.http.js.JsCmds._
import net.liftweb.http.js.JE.JsFunc
import net.liftweb.http.js.JE.JsRaw
import net.liftweb.http.js.JE.JsVar
import java.util.regex.Pattern
import collection.JavaConversions._
import com.talvolor.bliss.ui.util.{NotNull, JqUtil, Time}
import com.talvolor.bliss.ui.snippet.{AlbumDetail, CompliancyRender, CompliancyDetail, PagedSnippet}
import scala.collection.mutable.HashMap
import com.talvolor.bliss.platform.activity.model.AlbumActivitySource
import com.talvolor.bliss.platform.activity.Activity

class ActivityStreamList extends CometActor with net.liftweb.http.js.HtmlFixer {
  override def defaultPrefix = Full("activity")

  case class Update(activity: Activity)

  case class Delete(activity: Activity)

  case class Add(activity: Activity)

  object RangeListener extends RangeListener[Activity] {
    def updated(activity: Activity) {
      ActivityStreamList.this ! Update(activity)
    }

    def deleted(activity: Activity) {
      ActivityStreamList.this ! Delete(activity)
    }

    def added(activity: Activity) {
      ActivityStreamList.this ! Add(activity)
    }
  }

  override def lifespan = Full(30 seconds)

  def updateOrAdd(activity: Activity) {
      val cmd2 = previousTimestamps.get(activity.getId) match {
        case None => add(activity)
        case Some(_) => update(activity)
      }
      // Skip sending a command identical to the last one sent for this activity
      val lastUpdate = lastUpdateFor.get(activity.getId)
      if (!(lastUpdate.isDefined && lastUpdate.get == cmd2.toJsCmd.hashCode())) {
          partialUpdate(cmd2)
          logger.info("Update: " + cmd2.toJsCmd)
          lastUpdateFor += (activity.getId.longValue -> cmd2.toJsCmd.hashCode())
      }
      updateTimestamp(activity)
  }

  override def lowPriority: PartialFunction[Any, Unit] = {
    case Update(activity) =>
      try {
        synchronized {
          updateOrAdd(activity)
        }
      } catch {
        case t => t.printStackTrace(); NodeSeq.Empty
      }
    case Delete(activity) =>
      try {
        synchronized {
          val cmd =  remove(activity)
          partialUpdate(cmd)
          logger.info("Remove: " + cmd.toJsCmd)
          lastUpdateFor -= activity.getId
          previousTimestamps -=  activity.getId
        }
      } catch {
        case e => e.printStackTrace(); NodeSeq.Empty
      }
    case Add(activity) =>
      try {
        synchronized {
          updateOrAdd(activity)
        }
      } catch {
        case t => t.printStackTrace(); NodeSeq.Empty
      }
  }

  private val logger = Logger(classOf[ActivityStreamList])

  override def localShutdown() {
    ActivityStream.removeRangeListener(RangeListener)
    super.localShutdown()
  }

  // The comet name carries "key=value" pairs separated by commas
  lazy private val nameMap: Map[_ <: String, String] = name match {
    case Full(value) =>
      value.split(",").map({ s =>
        val tuple = s.split("=")
        (tuple(0), tuple(1))
      }).toMap
    case _ => Map.empty[String, String]
  }
  lazy private val pageSize = mapAsJavaMap(nameMap).get(CompliancyRender.ALBUMS_COUNT).toInt
  lazy private val startAt = mapAsJavaMap(nameMap).get(PagedSnippet.START_AT).toInt

  private val lastUpdateFor = HashMap[Long, Int]()

  private var previousTimestamps = Map.empty[Long, Long]

  def render: RenderOut = try {
    ".activity" #>
            ActivityStream.addRangeListener(RangeListener, startAt, startAt + pageSize - 1).map(bindRoot)
  } catch {
    case t => t.printStackTrace(); ".doesntexist" #> (None: Option[String])
  }

  private def bind(activity: Activity): CssSel = {
    ".row [class+]" #> activityDivId(activity) &
            ".fa-compliance-status [class+]" #> CompliancyDetail.iconForActivity(activity) &
            ".activity-title *" #> (
                    activity.getTarget match {
                      case a: AlbumActivitySource =>
                        val albumName = NotNull(a.getAlbumName).getOrElse("Unknown album")
                        val artistName = NotNull(a.getArtistName).getOrElse(AlbumDetail.UNKNOWN_ARTIST)
                        // Split the title around album and artist names, keeping the names as separate pieces
                        val albumNameOrArtistName = Pattern.quote(albumName) + "|" + Pattern.quote(artistName)
                        val WITH_DELIMITER = "((?<=" + albumNameOrArtistName + ")|(?=" + albumNameOrArtistName + "))"
                        val textNodes = NotNull(activity.getTitle).map(_.split(WITH_DELIMITER).map(Text(_)).toSeq).getOrElse(Text(""))
                        // one NodeSeq: a sequence of nodes would repeat the title element for each piece
                        NodeSeq.fromSeq(textNodes.map({
                          case Text(`albumName`) =>
                            <a href={CompliancyDetail.albumPath(albumName, artistName)} rel={ActivityStreamList.ALBUM_LINK}>{albumName}</a>
                          case Text(`artistName`) =>
                            <a href={CompliancyDetail.artistPath(artistName)} rel={ActivityStreamList.ALBUM_LINK}>{artistName}</a>
                          case n => n
                        }))
                      case _ =>
                        NotNull(activity.getTitle).map(Text(_)).getOrElse(Text(""))
                    }
                    ) &
            ".activity-detail *" #> activity.getChildren.map(bind(_)) &
            ".activity-detail [class+]" #> (activityDivId(activity) + "Collapse")
  }

  private def add(activity: Activity): JsCmd = {
    JsCrVar("newDiv", Jq(JsRaw(fixHtml("comet stuff", ((bindRoot(activity))(defaultHtml))).toString())) ~> JsFunc("hide")) &
      jsExpToJsCmd(Jq(JsVar("newDiv")) ~> JsFunc("prependTo", """#activityStreamList""")) &
      jsExpToJsCmd(JsRaw("newDiv") ~> JsFunc("fadeIn", "slow"))
  }

  private def jqActivity(activity: Activity, activityDivIdFunc: (Activity) => String): Jq = Jq( """.activity[id="""" + activityDivIdFunc(activity) + """"]""")

  private def remove(activity: Activity): JsCmd = {
    JqUtil.fadeHideAndRemove(jqActivity(activity, activity => oldActivityDivId(activity)))
  }

  private def update(activity: Activity): JsCmd = {
    JsCrVar("newDiv", Jq(JsRaw(fixHtml("comet stuff", ((bindRoot(activity))(defaultHtml))).toString()))) &
      jsExpToJsCmd(jqActivity(activity, oldActivityDivId) ~> JsFunc("replaceWith", JsVar("newDiv"))) &
      jsExpToJsCmd(JqUtil.pulse(jqActivity(activity, activityDivId)))
  }

  private def activityDivId(activity: Activity): String = "activity" + activity.getId

  private def oldActivityDivId(activity: Activity): String = "activity" + activity.getId

  private def updateTimestamp(activity: Activity) {
    previousTimestamps = previousTimestamps + (activity.getId.longValue -> activity.getLastUpdatedTimestamp.getTime)
  }

  private def bindRoot(activity: Activity): CssSel = {
    ".activity [id]" #> activityDivId(activity) &
    ".activity-friendly-timestamp *" #> Time.friendlyTimestamp(activity.getLastUpdatedTimestamp) &
    ".btn-more-details [data-target]" #> ("." + activityDivId(activity) + "Collapse") &
    ".btn-more-details" #> {node: NodeSeq => if (!activity.getChildren.isEmpty) Some(node) else None} &
    bind(activity)
  }
}

object ActivityStreamList {
  val ALBUM_LINK = "albumLink"
}
