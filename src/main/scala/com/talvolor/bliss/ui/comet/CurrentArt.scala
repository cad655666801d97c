/*
 * Shows the cover art and description for one compliancy, chosen by the actor's name read as a
 * Long, and keeps them current. On setup it subscribes to updates for that id, forwarding each to
 * itself, and then loads the current value; render draws from the held value or falls back to the
 * default HTML.
 */
package com.talvolor.bliss.ui.comet

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.Compliancy
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress.PENDING
import com.talvolor.bliss.ui.model.{Compliancy => CompliancyModel, MusicModel}
import com.talvolor.bliss.ui.snippet.{AlbumDetail, ThumbnailRenderer}
import net.liftweb.common.Full
import net.liftweb.http.{CometActor, RenderOut}
import net.liftweb.util.Helpers._

class CurrentArt extends CometActor {
  override def lifespan = Full(30 seconds)
  /**
   * A name that isn't a number throws when compId is first read; with no name, nothing is
   * subscribed or loaded.
   */
  lazy val compId = name.map(_.toLong) // TODO: how to convert between Long/String better in LiftWeb?
  var comp: Option[Compliancy[Album]] = None

  override def localSetup() {
    super.localSetup
    compId.foreach(id => CompliancyModel.whenCompliancyUpdated(id, update => this ! update))
    comp = compId.map(MusicModel.getCompliancy(_)).getOrElse(None)
  }

  def render: RenderOut = comp
    .map[RenderOut] { compliancy =>
      (".album-overview-thumbnail [src]" #> {
        val renderer = new ThumbnailRenderer(compliancy)
        renderer.wrapThumbnailInOption(compliancy, renderer.thumbnailUrlEncoded(_))
          .getOrElse("/images/blank_cd_cover.png")
      } &
        ".album-overview-thumbnail [style]" #>
          (if (compliancy.getCompliance.getProgress == PENDING) {
            // Art whose compliance is still pending is shown faded.
            Some("opacity:0.4;")
          } else {
            None
          }) &
        ".current-art-description *" #>
          AlbumDetail.renderer(compliancy).description())
    }
    .getOrElse(defaultHtml)

  override def lowPriority: PartialFunction[Any, Unit] = { case compliancy:Compliancy[Album] =>
    // Storing the new value before reRender lets render draw the pushed compliancy.
    this.comp = Some(compliancy)
    reRender()
  }
}
