package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;

/**
 * Provides notifications of events occurring over a health model.
 * 
 */
public interface MusicModelListener {
  public void albumUpdated(final ComplianceUpdate<Album> compliancy);

  public void musicModelCleared();

  public void cancelAssessments();

  /**
   * Suspend further notifications on this album until unlockNotifications is called with a matching album
   * 
   * @param lockedAlbum
   */
  public void lockNotifications(final Album lockedAlbum);

  /**
   * Unlock the album.
   * 
   * @param unlockedAlbum
   */
  public void unlockNotifications(final Album unlockedAlbum);

  /**
   * Releases every album suspended by lockNotifications, without needing a matching unlock for
   * each.
   */
  public void unlockAll();
}
