package com.talvolor.bliss.ui.snippet

import net.liftweb.util.Helpers._
import net.liftweb.http.S

import com.talvolor.bliss.model.{Album, Artist}
import scala.xml.{NodeSeq, Text}
import net.liftweb.common.{Empty, Full}
import com.talvolor.bliss.music.conceptual.model.ArtistImpl

object ArtistDetail {

    val PARAM_ARTIST_NAME = "artistName"

    def artistLink(artist: Artist): scala.xml.Elem = {
        <a title={"View " + artist.getName} href={CompliancyDetail.artistPath(artist)}>{artist.getName}</a>
    }

    def pathForArtistAlbum(artist: Artist, album: Album): String =
        "%s/albums/%s".format(CompliancyDetail.artistPath(artist), urlEncode(album.getName))

}

class ArtistDetail extends PagedSnippet with PolledAlbumList  {

    override val elementName: String = "albums"

    override def paged = compliancyList.get

    def pathForArtistAlbum(album: Album): String =
        artist.map(a => ArtistDetail.pathForArtistAlbum(a, album)).toOption.getOrElse(CompliancyDetail.albumPath(album))

    private def artist = S.param(ArtistDetail.PARAM_ARTIST_NAME).map(new ArtistImpl(_))

    override def loadCompliancyList = {
        new CompliancyList(Empty, Full(PagedSnippet.pageOrAny), artist, startAt, itemsCount, pathForArtistAlbum)
    }

    def artistName(html: NodeSeq) = Text(S.param(ArtistDetail.PARAM_ARTIST_NAME).openOr("[no artist name]"))
}
