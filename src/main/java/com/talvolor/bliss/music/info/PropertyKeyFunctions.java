package com.talvolor.bliss.music.info;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;

public class PropertyKeyFunctions {

    private static final ImmutableMap<Tag, PropertyKey<?>> KEYS_FOR_TAGS = ImmutableMap.<Tag, PropertyKey<?>>builder()
            .put(CommonTags.ALBUM_NAME, AlbumInfo.NAME)
            .put(CommonTags.YEAR, AlbumInfo.YEAR)
            .put(CommonTags.GENRE, AlbumInfo.GENRE)
            .put(CommonTags.ALBUM_ARTIST, AlbumInfo.ARTIST_NAME)
            .put(CommonTags.COMPOSER, AlbumInfo.COMPOSER)
            .put(CommonTags.RECORD_LABEL, AlbumInfo.LABEL)
            .put(CommonTags.COMPILATION, AlbumInfo.COMPILATION)
            .put(CommonTags.TRACK_NAME, AlbumInfo.MEDIA)
            .put(CommonTags.TRACK_NUMBER, AlbumInfo.MEDIA)
            .put(CommonTags.DISC_NUMBER, AlbumInfo.MEDIA)
            .build();

    /**
     * The album property that gives the values of a tag; tags of tracks come from the media. Other
     * tags get a key of their own name, which sources don't know.
     */
    public static final Function<Tag, PropertyKey<?>> FOR_TAG = new Function<Tag, PropertyKey<?>>() {
        public PropertyKey<?> apply(Tag tag) {
            final PropertyKey<?> key = KEYS_FOR_TAGS.get(tag);
            return key != null ? key : PropertyKey.create(String.valueOf(tag));
        }
    };

    private PropertyKeyFunctions() {
    }
}
