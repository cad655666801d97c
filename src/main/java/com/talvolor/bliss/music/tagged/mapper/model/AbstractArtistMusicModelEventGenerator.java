package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.TaggedArtist;

/**
 * Turns tag store values of an artist tag into tagged artists.
 */
abstract class AbstractArtistMusicModelEventGenerator extends AbstractMusicModelEventGenerator<TaggedArtist> {
}
