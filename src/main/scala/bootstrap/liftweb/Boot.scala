package bootstrap.liftweb

import com.talvolor.bliss.client.Client
import com.talvolor.bliss.licence.PerFixLicenceStore
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript
import com.talvolor.bliss.ui.lib.Api
import com.talvolor.bliss.ui.model.{Configuration, Context, LicenceStore, MusicModel}
import com.talvolor.bliss.ui.snippet.{AlbumDetail, ArtistDetail, CompliancyDetail, ThumbnailDisplay}
import net.liftweb.http._
import net.liftweb.util.Helpers.urlEncode

import scala.collection.mutable

/**
 * Configures the web UI when the webapp starts: the UI's snippets and comets, its REST and image
 * dispatch, the album and artist paths, file uploads, and the platform objects that BlissUi put
 * into the servlet context.
 */
class Boot {

  def boot {
    LiftRules.addToPackages("com.talvolor.bliss.ui")

    LiftRules.early.append(_.setCharacterEncoding("UTF-8"))
    // Templates are XHTML, so that the prefixed elements the snippets bind keep their case
    LiftRules.htmlProperties.default.set((r: Req) => new XHtmlInHtml5OutProperties(r.userAgent))

    // ChangeCoverArt accepts uploads held on disk only
    LiftRules.handleMimeFile = OnDiskFileParamHolder.apply

    LiftRules.dispatch.append(Api)
    LiftRules.dispatch.append(ThumbnailDisplay.matcher)

    LiftRules.statelessRewrite.append(albumAndArtistPaths)

    bridgeServletContext()

    LiftRules.unloadHooks.append(() => {
      Configuration.clientBox.foreach(Configuration.clientRemoved)
      LicenceStore.licenceStore.foreach(LicenceStore.storeRemoved)
    })
  }

  /**
   * The platform is handed over by BlissUi as servlet context attributes (see [[Context]]).
   */
  private def bridgeServletContext() {
    Context.get[Client](Context.CONFIGURATION_CLIENT_SERVLET_CONTEXT_ATTRIBUTE).foreach(Configuration.clientAdded)
    Context.get[PerFixLicenceStore](Context.LICENCE_STORE_SERVLET_CONTEXT_ATTRIBUTE).foreach(LicenceStore.storeAdded)
    Context.get[mutable.Set[RegexRuleScript]](Context.REGEX_RULE_SCRIPTS_ATTRIBUTE).foreach(scripts => Configuration.regexRuleScripts = scripts)
  }

  // Lift has already decoded the path elements
  private def albumParams(artist: String, album: String, rootPath: String) = Map(
    AlbumDetail.PARAM_ALBUM_ID -> MusicModel.idForArtistAlbum(artist, album).toString,
    AlbumDetail.PARAM_ROOT_PATH -> rootPath)

  private def albumPage(artist: String, album: String, page: String) =
    RewriteResponse(page :: Nil, albumParams(artist, album, CompliancyDetail.albumPath(album, artist)))

  private def artistAlbumPage(artist: String, album: String, page: String) =
    RewriteResponse(page :: Nil, albumParams(artist, album, CompliancyDetail.artistPath(artist) + "/albums/" + urlEncode(album)) +
      (ArtistDetail.PARAM_ARTIST_NAME -> artist))

  /**
   * The paths CompliancyDetail, ArtistDetail and FileOrg build: /album/<artist>/<album>[/coverart|/files],
   * /artists/<artist> and /artists/<artist>/albums/<album>[/coverart|/files].
   */
  private val albumAndArtistPaths: LiftRules.RewritePF = {
    case RewriteRequest(ParsePath("album" :: artist :: album :: Nil, _, _, _), _, _) =>
      albumPage(artist, album, "album")
    case RewriteRequest(ParsePath("album" :: artist :: album :: (page@("coverart" | "files")) :: Nil, _, _, _), _, _) =>
      albumPage(artist, album, page)
    case RewriteRequest(ParsePath("artists" :: artist :: Nil, _, _, _), _, _) if artist != "index" =>
      RewriteResponse("artist" :: Nil, Map(ArtistDetail.PARAM_ARTIST_NAME -> artist))
    case RewriteRequest(ParsePath("artists" :: artist :: "albums" :: album :: Nil, _, _, _), _, _) =>
      artistAlbumPage(artist, album, "album")
    case RewriteRequest(ParsePath("artists" :: artist :: "albums" :: album :: (page@("coverart" | "files")) :: Nil, _, _, _), _, _) =>
      artistAlbumPage(artist, album, page)
    // ThumbnailRenderer ends the path with a slash, which Lift reads as "index"
    case RewriteRequest(ParsePath("thumbnail" :: artist :: album :: "index" :: Nil, _, _, _), _, _) =>
      RewriteResponse("thumbnail" :: artist :: album :: Nil, true)
  }
}
