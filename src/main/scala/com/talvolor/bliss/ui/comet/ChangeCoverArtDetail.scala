/*
 * Renders a live comet view of one album's cover-art compliance, keyed by the album ID parsed from
 * the comet name. Each render reads the compliancy through a request-scoped variable and binds the
 * title, assessment parts, thumbnail and progress styling with CSS selectors. A listener built
 * from the same ID sends updates to lowPriority, which re-renders, and the listener is shut down
 * along with the actor.
 */
package com.talvolor.bliss.ui.comet

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.{Compliancy, ComplianceProgress}
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy
import com.talvolor.bliss.ui.model.MusicModel
import com.talvolor.bliss.ui.snippet.CompliancyDetail
import com.talvolor.bliss.ui.util.NotNull
import net.liftweb.common.Full
import net.liftweb.http.{CometListener, CometActor, RenderOut, TransientRequestVar}
import net.liftweb.util.Helpers._
import net.liftweb.util.ClearClearable

import scala.xml.{NodeSeq, Text}

/**
 * Renders the Change Cover Art details box.  Registers with a CompliancyListener to receive updates.
 * </p>
 * The comet name holds the album ID.
 */
class ChangeCoverArtDetail extends CometActor with CometListener {
  lazy val compId = name.map(_.toLong).openOr(-1L)

  /**
   * Lift keeps the actor alive for ten seconds after the page stops using it.
   */
  override def lifespan = Full(10 seconds)

  /**
   * Looked up once per request; a missing name makes open_! throw, and a non-numeric one makes
   * toLong throw.
   */
  object Compliancy extends TransientRequestVar[Option[Compliancy[Album]]](MusicModel.getCompliancy(name.map(_.toLong).open_!))

  lazy val registerWith = new CompliancyListener(name.map(_.toLong).open_!)

  override def defaultPrefix: Full[String] = Full("album")

  /**
   * If the lazy listener was never used, this creates it just to stop it, before the actor's own
   * shutdown.
   */
  override def localShutdown() = {
    registerWith.shutdown
    super.localShutdown()
  }

  def render: RenderOut = {
    // With no compliancy found, ClearClearable is bound instead, which removes only elements
    // marked clearable.
    Compliancy.is.map {
      comp =>
        ".album-title *" #> albumTitle &
          ".assessment-parts" #> AlbumDetail.renderAssessmentPartsWithoutResponses(comp, CoverArtPolicy.NAME) &
          ".alert-in-progress [class+]" #> (comp.getCompliance.getProgress match {
            // Pending progress leaves the alert without the hidden class, and the thumbnail below
            // is dimmed to 0.4 opacity.
            case ComplianceProgress.PENDING => None // showing
            case _ => Some("hidden")
          }) &
          ".album-detail-thumbnail [src]" #> {
            import com.talvolor.bliss.ui.snippet.ThumbnailRenderer

            val thumbnailRenderer = new ThumbnailRenderer(comp)
            thumbnailRenderer.wrapThumbnailInOption(comp, thumbnailRenderer.thumbnailUrlEncoded).getOrElse("/images/blank_cd_cover.png")
          } &
          ".album-detail-thumbnail [style]" #> (comp.getCompliance.getProgress match {
            case ComplianceProgress.PENDING => Some("opacity:0.4;")
            case _ => None
          }) &
          ".fa-cover-art-assessment [class+]" #> renderer.faIcon &
          ".cover-art-assessment-desc *" #> renderer.description
    }.getOrElse(ClearClearable): net.liftweb.util.CssSel
  }

  private def renderer = {
    import com.talvolor.bliss.ui.snippet.EmptyComplianceAssessmentPartRender

    Compliancy.is.map(
      comp => com.talvolor.bliss.ui.snippet.AlbumDetail.renderer(comp)
    ).getOrElse(new EmptyComplianceAssessmentPartRender())
  }

  def albumTitle(): NodeSeq = Compliancy.is.map {
    // A null album name shows as Unknown.
    comp => Text(NotNull(comp.getElement.getName).getOrElse("Unknown"))
  }.getOrElse(CompliancyDetail.complianceNotFoundMessage)

  private def bindOrFailedToLookupCompliancy(bindOp: (Compliancy[Album]) => NodeSeq): NodeSeq = {
    Compliancy.is.map(
      bindOp
    ).getOrElse(Text("Failed to lookup compliancy"))
  }

  /**
   * The received value is ignored; render reads Compliancy itself.
   */
  override def lowPriority: PartialFunction[Any, Unit] = {
    case comp: Compliancy[Album] => {
      reRender(false)
    }
  }
}
