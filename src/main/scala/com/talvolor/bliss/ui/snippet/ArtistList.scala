package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.ui.model.Compliancy
import net.liftweb.util.CssSel
import net.liftweb.util.Helpers._

import scala.collection.JavaConverters._

/**
 * The artists of the music library, a page at a time, each linking to its albums.
 */
class ArtistList extends PagedSnippet {

  override val elementName: String = "artists"

  override def paged: Paged = new Paged {
    override def totalSize: Long = Compliancy.artistsSize
  }

  def list: CssSel = ".artist" #> Compliancy.artists(startAt, endAt).asScala.map { comp =>
      ".artist-link *" #> comp.getElement.getName &
        ".artist-link [href]" #> CompliancyDetail.artistPath(comp.getElement) &
        ".fa-compliance-icon [class+]" #> CompliancyDetail.iconForState(comp.getCompliance.getState) &
        ".artist-albums *" #> Compliancy.size(comp.getElement)
  }
}
