/*
 * A listener whose every callback does nothing, for callers that must supply a MusicModelListener
 * but need no notifications.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;

public class NullMusicModelListener implements MusicModelListener {

  @Override
  public void albumUpdated(final ComplianceUpdate<Album> compliancy) {
  }

  @Override
  public void musicModelCleared() {
  }

  @Override
  public void cancelAssessments() {
  }

  @Override
  public void lockNotifications(Album lockedAlbum) {
  }

  @Override
  public void unlockNotifications(Album unlockedAlbum) {
    
  }

  @Override
  public void unlockAll() {
  }
}
