/*
 * A Lift snippet for an album's cover-art page that binds comet placeholders, a URL form and an
 * image upload form to the album compliancy held in a request variable. A typed URL, or the local
 * file of an uploaded image, goes through urlProvided, workOutUrl and the album's
 * AlbumCoverArtCompliance.changeArt. After that, reassess re-evaluates the album and the page
 * redirects to the referring page. Each render shows a not-found message instead when no
 * compliancy is held.
 */
package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.model.Album
import java.io.File
import com.talvolor.bliss.ui.util.Loggable
import java.net.{URL, URI}
import org.apache.commons.httpclient.util.URIUtil
import java.util
import com.talvolor.bliss.music.policy.coverartpolicy.AlbumCoverArtCompliance
import com.talvolor.bliss.music.conceptual.model.{Compliancy, ComplianceProgress}
import com.talvolor.bliss.music.policy.Response
import net.liftweb.common.{Full, Empty, Box}
import com.talvolor.bliss.ui.snippet.AlbumDetail._
import com.talvolor.bliss.ui.model.{ Platform, MusicModel, ActivityStream }
import net.liftweb.util.Helpers._
import net.liftweb.http.{FileParamHolder, OnDiskFileParamHolder, S, SHtml, RequestVar}
import S._
import scala.collection.JavaConversions._
import com.talvolor.bliss.platform.activity.model.Activities
import CompliancyDetail._
import xml.{Text, NodeSeq}

class ChangeCoverArt extends Loggable with NavigableDetailPage {

  var chosenResponse: Response = _

  /**
   * Redirect target after a submission: the referer of the request that first reads it, or "/"
   * when there is none.
   */
  object from extends RequestVar[String](referer openOr "/")

  object compliancy extends RequestVar[Option[Compliancy[Album]]](AlbumDetail.compliancy)

  /**
   * Read once, when the snippet is built, so later changes to the request variable don't reach it.
   */
  override val detailCompliancy = compliancy.get

  /**
   * Empty until the upload field's callback stores the submitted file; doTagsAndSubmit does
   * nothing while it is Empty.
   */
  var fileHolder: Box[FileParamHolder] = Empty

  /**
   * The comet name is the compliancy id, URL-encoded, so each album gets its own
   * ChangeCoverArtDetail actor.
   */
  def cometTag =
    "div" #> compliancy.map(comp => {
      val name = comp.getId.toString
      ".change-cover-art-header [data-lift]" #> ("comet?type=ChangeCoverArtDetail&name=" + urlEncode(name))
    }).getOrElse("div" #> ("Cover art details for " + albumId + " could not be found"))

  /**
   * The text field's callback does the work (change the art, then reassess); the button's callback
   * only redirects back.
   */
  def renderProvideUrl =
    compliancy.map(comp => {
      "#urlToProvide" #>
        SHtml.text("", input => {
          urlProvided(input)
          reassess
        }, "placeholder" -> "URL", "type" -> "text", "class" -> "form-control") &
        "#provide" #> SHtml.button("Provide URL", () => {
          S.redirectTo(from)
        }, "class" -> "btn", "data-loading-text" -> "Downloading...")

    }).getOrElse("*" #> complianceNotFoundMessage)

  /**
   * Does nothing when no compliancy is held.
   */
  private def reassess: Unit = compliancy.map(comp => MusicModel.reevaluate(comp.getElement))

  def renderUploadFile = {
    def provideUrlAndRedirect(url: URL) {
      urlProvided(url.toString)
      reassess
      S.redirectTo(from)
    }

    // Only an on-disk upload whose MIME type starts with "image/" (for example "image/png") is
    // accepted. A null type, "text/plain" or any other kind of holder gives an error message and
    // no change.
    def doTagsAndSubmit(compliancy: Compliancy[Album]) {
      fileHolder.foreach(file => {
        file match {
          case holder: OnDiskFileParamHolder => {
            if (holder.mimeType != null && holder.mimeType.startsWith("image/")) {
              // The file: URL of the stored upload then takes the same path as a typed URL,
              // through urlProvided.
              provideUrlAndRedirect(holder.localFile.toURL)
            } else {
              S.error("Invalid image, MIME type was " + holder.mimeType)
            }
          }
          case x => S.error("Invalid image")
        }
      })
    }

    compliancy.map(comp => {
      "#file" #>
        (SHtml.fileUpload(file => {
          fileHolder = Full(file)
        }) % ("class" -> "form-control")) &
        "#upload" #> SHtml.button("Upload file", () => {
          doTagsAndSubmit(comp)
        }, "class" -> "btn btn-primary")
    }).getOrElse("*" #> complianceNotFoundMessage)
  }

  /**
   * Responses sharing a title keep the last one in list order, since each += replaces the earlier
   * entry.
   */
  def titles(responses: util.List[_ <: Response]) = {
    val map: collection.mutable.Map[String, Response] = new collection.mutable.HashMap[String, Response]
    for (response <- responses) {
      map += (response.getTitle -> response)
    }
    map.toMap
  }

  /**
   * Skipped while the album's compliance progress is PENDING.
   */
  def urlProvided(string: String): Unit = {
    compliancy.map(comp => {
      if (comp.getCompliance.getProgress != ComplianceProgress.PENDING) {
        createAndExecProvideUrlResponse(comp, string)
      }
    })
  }

  /**
   * The outer .get is reached only from within compliancy.map in urlProvided, where a compliancy
   * is held.
   */
  private def albumCoverArtCompliance =
    compliancy.map(comp =>
      com.talvolor.bliss.ui.model.Compliancy.findCompliance(comp.getCompliance, classOf[AlbumCoverArtCompliance])).get

  /**
   * Does nothing when workOutUrl can't make a URL of the string.
   */
  def createAndExecProvideUrlResponse(compliancy: Compliancy[Album], string: String): Unit = {
    for (url <- workOutUrl(string)) yield {
      albumCoverArtCompliance.foreach(comp => {
        comp.changeArt(url, Activities.rootActivity(ActivityStream.activityStream), Platform.current)
      })
    }
  }

  /**
   * Tries the string as given, then with its path percent-encoded, so a space that fails URI
   * parsing is retried as %20.
   */
  def workOutUrl(string: String) = {
    // Paths of existing local files become file: URIs
    def createUri(string: String): Option[URL] = {
      try {
        Some(new URI(if (new File(string).isFile) "file:" + string else string).toURL)
      } catch {
        // URISyntaxException for bad syntax, IllegalArgumentException from toURL on a URI with no
        // scheme, MalformedURLException for an unknown protocol; each gives None.
        case _: java.net.URISyntaxException | _: java.net.MalformedURLException | _: IllegalArgumentException => None
      }
    }

    createUri(string).orElse(createUri(URIUtil.encodePath(string)))
  }

  /**
   * The html passed in is ignored.
   */
  def breadcrumb(html: NodeSeq): NodeSeq =
    albumBreadcrumbLink ++ Text(" : Cover art")

  /**
   * Links to the cover-art page of the given album, using the session's album list filters unless
   * others are passed.
   */
  override def navLink(prevComp: Compliancy[Album], content: NodeSeq, albumListFilters: AlbumListFilter = sessionBasedAlbumListFilter) =
    changeArtLink(prevComp, albumListFilters, content, decideAlbumPath _) % ("class" -> "btn btn-sm btn-white")

  /**
   * Like cometTag, but binds the ChangeCoverArt comet into the alternatives element.
   */
  def changeCoverArtCometActor() = {
    "div" #> compliancy.map(comp => {
      val name = comp.getId.toString
      "#coverArtAlternatives [data-lift]" #> ("comet?type=ChangeCoverArt&name=" + urlEncode(name))
    }).getOrElse("div" #> complianceNotFoundMessage)
  }
}
