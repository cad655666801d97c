/*
 * Writeable live updates that ignore deletions, updates and shutdown on top of the null read-only
 * updates, used through one shared INSTANCE since the constructor is private.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;

class NullWriteableMusicModelLiveUpdates extends NullMusicModelLiveUpdates implements WriteableMusicModelLiveUpdates{

  public static final WriteableMusicModelLiveUpdates INSTANCE = new NullWriteableMusicModelLiveUpdates();
  
  private NullWriteableMusicModelLiveUpdates(){
    
  }

  @Override
  public void notifyDeleted(final Compliancy<Album> compliancy) {
    
  }

  @Override
  public void notifyUpdated(final Compliancy<Album> compliancy) {
    
  }

  @Override
  public void shutdown() {
    
  }
  
}
