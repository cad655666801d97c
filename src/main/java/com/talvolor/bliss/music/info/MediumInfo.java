/*
 * Defines the typed keys of a medium info; TRACKS holds track infos, so media nest inside
 * AlbumInfo.MEDIA.
 */
package com.talvolor.bliss.music.info;

public interface MediumInfo extends Info {
    PropertyKey<String> POSITION = PropertyKey.create("position");
    PropertyKey<String> TITLE = PropertyKey.create("mediumTitle");
    PropertyKey<String> TOTAL_DISCS = PropertyKey.create("totalDiscs");
    PropertyKey<Iterable<TrackInfo>> TRACKS = PropertyKey.create("tracks");
}
