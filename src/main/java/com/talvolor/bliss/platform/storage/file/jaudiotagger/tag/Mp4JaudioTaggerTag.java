/*
 * Maps MP4 tag fields read by jaudiotagger onto the platform's tags, and picks the mapper used to
 * write each platform tag. Reading looks up a field's id in a static table to find the platform
 * tag it carries. Writing checks a second table of shared mappers, which covers genre, disc number
 * and track number. Every other tag gets a new generic MP4 mapper on each call. The loader and
 * file are passed unchanged to the base class.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Map;

import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.mp4.Mp4FieldKey;

class Mp4JaudioTaggerTag extends JaudioTaggerTag {
    /**
     * Both the standard and the custom MP4 genre field map to GENRE, so either form reads back as
     * the same platform tag. A field whose id is not listed here has no platform tag.
     */
    private static final Map<String, com.talvolor.bliss.platform.storage.Tag> FIELD_KEY_TO_TAG = ImmutableMap.<String, com.talvolor.bliss.platform.storage.Tag>builder()
            .put(Mp4FieldKey.ALBUM.getFieldName(), CommonTags.ALBUM_NAME)
            .put(Mp4FieldKey.ALBUM_ARTIST.getFieldName(), CommonTags.ALBUM_ARTIST)
            .put(Mp4FieldKey.ARTIST.getFieldName(), CommonTags.ARTIST)
            .put(Mp4FieldKey.COMPOSER.getFieldName(), CommonTags.COMPOSER)
            .put(Mp4FieldKey.DISCNUMBER.getFieldName(), CommonTags.DISC_NUMBER)
            .put(Mp4FieldKey.GENRE.getFieldName(), CommonTags.GENRE)
            .put(Mp4FieldKey.GENRE_CUSTOM.getFieldName(), CommonTags.GENRE)
            .put(Mp4FieldKey.TITLE.getFieldName(), CommonTags.TRACK_NAME)
            .put(Mp4FieldKey.TRACK.getFieldName(), CommonTags.TRACK_NUMBER)
            .put(Mp4FieldKey.DAY.getFieldName(), CommonTags.YEAR)
            .build();

    /**
     * Only these three tags need MP4-specific value handling. Every other tag uses the generic MP4
     * mapper.
     */
    private static final Map<com.talvolor.bliss.platform.storage.Tag, DefaultTextualTagFieldMapper> TAG_FIELD_MAPPERS = ImmutableMap.<com.talvolor.bliss.platform.storage.Tag, DefaultTextualTagFieldMapper>builder()
            .put(CommonTags.GENRE, Mp4GenreTagFieldMapper.INSTANCE)
            .put(CommonTags.DISC_NUMBER, Mp4DiscNumberTagFieldMapper.INSTANCE)
            .put(CommonTags.TRACK_NUMBER, Mp4TrackNumberTagFieldMapper.INSTANCE)
            .build();


    public Mp4JaudioTaggerTag(Supplier<org.jaudiotagger.tag.Tag> loader, File file) {super(loader, file);}

        @Override
    public String getContainerType() {
        return "JAudioTagger";
    }

    @Override
    protected com.talvolor.bliss.platform.storage.Tag tagFor(TagField textField) {
        // Returns null for any field id missing from FIELD_KEY_TO_TAG.
        return FIELD_KEY_TO_TAG.get(textField.getId());
    }

    @Override
    protected DefaultTextualTagFieldMapper doGetTextualTagFieldMapper(com.talvolor.bliss.platform.storage.Tag tag) {
        // A null result means the tag has no dedicated mapper.
        DefaultTextualTagFieldMapper specificMapper = TAG_FIELD_MAPPERS.get(tag);
        if (null != specificMapper) {
            return specificMapper;
        }
        // A fresh instance is built for each call, unlike the shared instances in
        // TAG_FIELD_MAPPERS.
        return new GenericMp4TextualTagFieldMapper(tag);
    }
}
