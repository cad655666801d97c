/*
 * Shared constant event generators for albums, tracks, years and genres. Each is an
 * AbstractMusicModelEventGenerator that differs from the others only in the CommonTags tag
 * returned by getTag.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedGenre;
import com.talvolor.bliss.music.tagged.TaggedTrack;
import com.talvolor.bliss.music.tagged.TaggedYear;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;

/**
 * The shared generators of albums, tracks, years and genres.
 */
class MusicModelEventGenerators {

    static final TaggedModelEventGenerator<TaggedAlbum> ALBUM = new AbstractMusicModelEventGenerator<TaggedAlbum>() {
        @Override
        protected Tag getTag() {
            return CommonTags.ALBUM_NAME;
        }
    };

    static final TaggedModelEventGenerator<TaggedTrack> TRACK = new AbstractMusicModelEventGenerator<TaggedTrack>() {
        @Override
        protected Tag getTag() {
            return CommonTags.TRACK_NAME;
        }
    };

    static final TaggedModelEventGenerator<TaggedYear> YEAR = new AbstractMusicModelEventGenerator<TaggedYear>() {
        @Override
        protected Tag getTag() {
            return CommonTags.YEAR;
        }
    };

    static final TaggedModelEventGenerator<TaggedGenre> GENRE = new AbstractMusicModelEventGenerator<TaggedGenre>() {
        @Override
        protected Tag getTag() {
            return CommonTags.GENRE;
        }
    };

    /**
     * Holds only constants and is not instantiable.
     */
    private MusicModelEventGenerators() {
    }
}
