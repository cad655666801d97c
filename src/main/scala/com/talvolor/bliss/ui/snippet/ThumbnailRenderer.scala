package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.model.{Album, Artists}
import com.talvolor.bliss.music.conceptual.model.{Compliancy, ComplianceProgress}
import net.liftweb.common._
import net.liftweb.util.Helpers._

import scala.xml.NodeSeq

class ThumbnailRenderer(compliancy: Compliancy[Album]) {
  def render(): NodeSeq = {
    wrapThumbnailInOption(compliancy, thumbnailUrlEncoded) map { url =>
      if (ComplianceProgress.PENDING == compliancy.getCompliance.getProgress)
        <div class="pendingCoverArt"><img class="coverArtThumbnailGridBox" src={url}/>{CompliancyDetail.complianceIcon(CompliancyDetail.largeIcons, compliancy.getCompliance)}</div>
      else
        <a href={url}><img class="coverArtThumbnailGridBox" src={url}/></a>
    } getOrElse {
      <div class="blankCoverArtThumbnail"/>
    }
  }

  def wrapThumbnailInOption(compliancy: Compliancy[Album], createThumbnail: Compliancy[Album] => String): Option[String] = {
    if (compliancy.getElement.getCoverArt == null) Empty
    else Some(createThumbnail(compliancy))
  }

  def thumbnailUrl(compliancy: Compliancy[Album]) = {
    ThumbnailDisplay.path + "/" +
      Artists.artistIterableName(compliancy.getElement.getArtists) +
      "/" +
      compliancy.getElement.getName +
      "/?" +
      compliancy.getCompliance.getTimestamp
  }

  def thumbnailUrlEncoded(compliancy: Compliancy[Album]) = {
    ThumbnailDisplay.path + "/" +
      urlEncode(Artists.artistIterableName(compliancy.getElement.getArtists)) +
      "/" +
      urlEncode(compliancy.getElement.getName) +
      "/?" +
      urlEncode(compliancy.getCompliance.getTimestamp.getTime.toString)
  }
}
