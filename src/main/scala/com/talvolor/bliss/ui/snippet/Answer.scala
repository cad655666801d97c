package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.music.policy.Response

import scala.xml._
import net.liftweb.util.Helpers._
object Answer {

  val thumbnail = <div class="coverArtThumbnail">
      <center><question:thumbnail /></center>
      <center class="artSize"><question:detail/></center>
      <center><question:choose /><question:progDiv/></center>
    </div>

  def thumbnailWithLink(userResponse:Response): Elem ={
    val img: String = thumbnailProxyUrl(userResponse)
    <a href={img}><img class="chooseCoverArtThumbnail" src={img}/></a>
  }

  def thumbnailProxyUrl(userResponse:Response):String = "/thumbnailProxy?url="+urlEncode(ThumbnailDisplay.proxied(userResponse.getThumbnailLocation.toString))
}
