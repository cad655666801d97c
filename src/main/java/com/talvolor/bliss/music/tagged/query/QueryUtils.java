/*
 * Maps a tag index record, or a tag, value and node, to the model element class for that tag. It
 * checks album name, album artist, artist, track name, year and genre in turn, and falls back to a
 * plain tagged value. Artist and album artist elements are given the albums that the model's album
 * mapper finds in the same node at creation time, so building them queries the model. The class is
 * used only through its static methods.
 */
package com.talvolor.bliss.music.tagged.query;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.music.tagged.mapper.musicimpl.CacheingTaggedAlbum;
import com.talvolor.bliss.music.tagged.mapper.musicimpl.ImmutableAlbumArtist;
import com.talvolor.bliss.music.tagged.mapper.musicimpl.ImmutableArtist;
import com.talvolor.bliss.music.tagged.mapper.musicimpl.ImmutableGenre;
import com.talvolor.bliss.music.tagged.mapper.musicimpl.ImmutableTagged;
import com.talvolor.bliss.music.tagged.mapper.musicimpl.ImmutableTrack;
import com.talvolor.bliss.music.tagged.mapper.musicimpl.ImmutableYear;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.tagindex.model.TaggedRecord;

/**
 * Turns tag index records into tagged elements of the model.
 */
public class QueryUtils {

    private QueryUtils() {
    }

    /**
     * The tagged element of the record's value: an album, artist, album artist, track, year or
     * genre by the record's tag, else a plain tagged value.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Tagged> T createTaggedFromTagRecord(TaggedModel model, TaggedRecord record) {
        // The tag and node come from the record's tag field record, and the value from the record
        // itself; T must be a type that the class chosen for the tag satisfies.
        return (T) createTagged(model, record.getTagFieldRecord().getTag(), record.getTagValue(),
                record.getTagFieldRecord().getStorageNode());
    }

    public static Tagged createTagged(TaggedModel model, Tag tag, String value, StorageNode sn) {
        if (CommonTags.ALBUM_NAME.equals(tag)) {
            return new CacheingTaggedAlbum(model, value, sn);
        } else if (CommonTags.ALBUM_ARTIST.equals(tag)) {
            // This branch and the artist branch call the album mapper right away, so they need a
            // non-null model.
            return new ImmutableAlbumArtist(model, value, model.getAlbumMapper().retrieve(sn), sn);
        } else if (CommonTags.ARTIST.equals(tag)) {
            return new ImmutableArtist(model, value, model.getAlbumMapper().retrieve(sn), sn);
        } else if (CommonTags.TRACK_NAME.equals(tag)) {
            return new ImmutableTrack(model, value, sn);
        } else if (CommonTags.YEAR.equals(tag)) {
            return new ImmutableYear(model, value, sn);
        } else if (CommonTags.GENRE.equals(tag)) {
            return new ImmutableGenre(model, value, sn);
        }
        // Any other tag, including a null one, ends here as a plain tagged value that keeps its
        // tag.
        return new ImmutableTagged(model, tag, value, sn);
    }
}
