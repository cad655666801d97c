/*
 * Forwards UI requests to the music model and album mapper of the configured client, and falls
 * back to null implementations when Configuration.clientBox is empty, so callers never check for a
 * client. Setters that take an album id first look up the album's compliancy and run the mapper
 * update inside an actor future. Setters that take an Album call the mapper directly. Listener
 * registration wraps a plain function in a MusicModelCompliancyListener and returns it, so the
 * caller can later hand it to removeCompliancyListener.
 */
package com.talvolor.bliss.ui.model

import com.talvolor.bliss.music.conceptual.model.NullMusicModel
import com.talvolor.bliss.ui.util.NotNull
import com.talvolor.bliss.model.{Album, Artists, AlbumMapper}
import com.talvolor.bliss.model.AlbumMapper.AlbumUpdate
import actors.{Futures, Future}
import com.talvolor.bliss.music.conceptual.model._

object MusicModel {

  /**
   * Evaluated on every call rather than cached, so each member sees the current client or the
   * NullMusicModel fallback.
   */
  def musicModel: WriteableMusicModel = {
    Configuration.clientBox.map(_.getMusicModel).toOption.getOrElse(new NullMusicModel)
  }

  private def albumMapper: AlbumMapper = {
    Configuration.clientBox.map(_.getContext.getAlbumMapper).toOption.getOrElse(NullAlbumMapper.INSTANCE)
  }

  def size = musicModel.size

  def getCompliancy(albumId: Long) = NotNull(musicModel.getCompliancy(albumId))

  def idForArtistAlbum(artistName: String, albumName: String) = {
    musicModel.getIdForArtistAlbum(artistName, albumName)
  }

  def idForAlbum(album: Album) = {
    musicModel.getIdForArtistAlbum(Artists.artistIterableName(album.getArtists), album.getName)
  }

  def reevaluate(id: Long) {
    musicModel.reevaluateCompliancy(id)
  }

  def reevaluate(album: Album) {
    musicModel.reevaluateCompliancy(album)
  }

  /**
   * If no compliancy is found for the id, yields a future of NullAlbumUpdate.INSTANCE without
   * calling the updater. Otherwise the updater runs on the compliancy's album inside the future.
   */
  private def forAlbum(id: Long, updater: (Album => AlbumUpdate)): Future[AlbumUpdate] = {
    getCompliancy(id).map(comp => Futures.future(updater(comp.getElement))).
            getOrElse(Futures.future(NullAlbumUpdate.INSTANCE))
  }

  def setAlbumName(album: Album, newName: String): AlbumUpdate = albumMapper.setAlbumName(album, newName)

  def setArtistName(album: Album, newName: String): AlbumUpdate = albumMapper.setArtistName(album, newName)


  def setAlbumYear(album: Album, newYear: String): AlbumUpdate = albumMapper.setAlbumYear(album, newYear)

  def setAlbumGenre(album: Album, newGenre: String): AlbumUpdate = albumMapper.setAlbumGenre(album, newGenre)

  def setAlbumName(id: Long, newName: String): Future[AlbumUpdate] = forAlbum(id, setAlbumName(_, newName))

  def setArtistName(id: Long, newName: String): Future[AlbumUpdate] = forAlbum(id, setArtistName(_, newName))

  def setAlbumYear(id: Long, newYear: String): Future[AlbumUpdate] = forAlbum(id, setAlbumYear(_, newYear))

  def setAlbumGenre(id: Long, newGenre: String): Future[AlbumUpdate] = forAlbum(id, setAlbumGenre(_, newGenre))

  def updateFromStorageNodes(album: Album): AlbumUpdate = albumMapper.updated(album.getStorageNodes)

  /**
   * Keep the returned listener, because removal needs that same object and not the function.
   */
  def addCompliancyListener(func: ((Compliancy[Album]) => Unit), id: Long) = {
    val listener = new MusicModelCompliancyListener {
      def compliancyUpdated(compliancy: Compliancy[Album]) {func(compliancy)}
    }
    musicModel.getLiveUpdates.addCompliancyListener(listener, id)
    listener
  }

  def removeCompliancyListener(listener: MusicModelCompliancyListener) {
    musicModel.getLiveUpdates.removeCompliancyListener(listener)
  }

  /**
   * Builds a new Compliance from the state and progress for the compliancy's album before storing
   * it.
   */
  def setCompliancy(comp: Compliancy[Album], state: ComplianceState, prog: ComplianceProgress) {
    musicModel.updateCompliancy(comp.getElement, ComplianceFactory.compliance(comp.getElement, state, prog))
  }

  def setCompliancy(comp: Compliancy[Album], compliance: Compliance[_ <: ComplianceAssessmentPart]) {
    musicModel.updateCompliancy(comp.getElement, compliance)
  }
}
