package com.talvolor.bliss.music.info;

import com.talvolor.bliss.model.Track;

public interface TrackInfo extends Info {
    PropertyKey<String> TITLE = PropertyKey.create("trackTitle");
    PropertyKey<String> NUMBER = PropertyKey.create("number");
    PropertyKey<Iterable<String>> ARTISTS = PropertyKey.create("artists");
    /** The query track (by number, and medium) that this track was found for */
    PropertyKey<TrackQuery> QUERY_CORRELATION = PropertyKey.create("queryCorrelation");
    /** The local track that this track was found for */
    PropertyKey<Track> TRACK_CORRELATION = PropertyKey.create("trackCorrelation");
}
