/*
 * Extends the tagged-element lookup for tracks with two relations of a given track: the albums it
 * is on and its track artists.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.TaggedTrack;

import java.util.Collection;

/**
 * Finds tagged tracks and their albums and artists.
 */
public interface TrackMapper extends TaggedMapper<TaggedTrack> {

    Collection<TaggedAlbum> retrieveAlbums(TaggedTrack track);

    Collection<TaggedArtist> retrieveTrackArtistsFor(TaggedTrack track);
}
