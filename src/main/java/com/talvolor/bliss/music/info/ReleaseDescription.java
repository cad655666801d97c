package com.talvolor.bliss.music.info;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.util.Option;

/**
 * What is known locally of a release: its album, if any, and its tracks.
 */
public interface ReleaseDescription {

    Option<Album> getAlbum();

    Iterable<Track> getTracks();
}
