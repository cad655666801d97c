/*
 * An album update that never carries an album or an error, shared through a single INSTANCE
 * because the constructor is private.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.util.Option;

public class NullAlbumUpdate implements AlbumMapper.AlbumUpdate {

  
  public static NullAlbumUpdate INSTANCE = new NullAlbumUpdate();
  
  private NullAlbumUpdate(){}
  
  @Override
  public Option<Album> getLatestAlbum() {
    return Option.none();
  }

  public Option<Throwable> getErrors() {
    return Option.none();
  }

}
