/*
 * Maps Vorbis comment fields read by jaudiotagger onto platform tags, and picks the mapper used to
 * write each tag. Reading looks up a field's id in a static table, and picture fields are excluded
 * from visiting. Writing YEAR uses a NormaliseSynonymFields mapper, built with "YEAR" as a
 * synonym. That mapper creates fields through the Vorbis tag's own createField. Every other tag
 * gets a new generic Vorbis mapper on each call.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentFieldKey;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;

class VorbisCommentJaudioTaggerTag extends JaudioTaggerTag {

    /**
     * Reading YEAR uses the DATE field. A field id missing from this table gives null from tagFor.
     */
    private static final Map<String, com.talvolor.bliss.platform.storage.Tag> FIELD_KEY_TO_TAG = ImmutableMap.<String, com.talvolor.bliss.platform.storage.Tag>builder()
            .put(VorbisCommentFieldKey.ALBUM.getFieldName(), CommonTags.ALBUM_NAME)
            .put(VorbisCommentFieldKey.ARTIST.getFieldName(), CommonTags.ARTIST)
            .put(VorbisCommentFieldKey.ALBUMARTIST.getFieldName(), CommonTags.ALBUM_ARTIST)
            .put(VorbisCommentFieldKey.COMMENT.getFieldName(), CommonTags.COMMENT)
            .put(VorbisCommentFieldKey.COMPOSER.getFieldName(), CommonTags.COMPOSER)
            .put(VorbisCommentFieldKey.DISCNUMBER.getFieldName(), CommonTags.DISC_NUMBER)
            .put(VorbisCommentFieldKey.TITLE.getFieldName(), CommonTags.TRACK_NAME)
            .put(VorbisCommentFieldKey.TRACKNUMBER.getFieldName(), CommonTags.TRACK_NUMBER)
            .put(VorbisCommentFieldKey.GENRE.getFieldName(), CommonTags.GENRE)
            .put(VorbisCommentFieldKey.DATE.getFieldName(), CommonTags.YEAR)
            .build();

    /**
     * Shared, stateless field creator. Its cast means it works only when the file tag is a
     * VorbisCommentTag.
     */
    private static final NormaliseSynonymFields.TagFieldCreator CREATE_FIELD = new NormaliseSynonymFields.TagFieldCreator() {@Override public TagField create(Tag fileTag, String key, String value) { return ((VorbisCommentTag) fileTag).createField(key, value);}};

    public VorbisCommentJaudioTaggerTag(Supplier<Tag> loader, File file) {super(loader, file);}

    @Override
    public String getContainerType() {
        // Reports the runtime class's simple name, so a subclass reports its own name rather than
        // this one.
        return getClass().getSimpleName();
    }

    @Override
    protected com.talvolor.bliss.platform.storage.Tag tagFor(TagField textField) {
        return FIELD_KEY_TO_TAG.get(textField.getId());
    }

    @Override
    protected boolean canBeVisited(TagField field) throws IOException {
        // The base check runs first. Both picture field ids are then excluded, so picture data is
        // never visited as a tag field.
        return super.canBeVisited(field)
                && !field.getId().equals(VorbisCommentFieldKey.METADATA_BLOCK_PICTURE.getFieldName())
                && !field.getId().equals(VorbisCommentFieldKey.COVERART.getFieldName());
    }

    @Override
    protected DefaultTextualTagFieldMapper doGetTextualTagFieldMapper(com.talvolor.bliss.platform.storage.Tag tag) {

        // Only YEAR gets the synonym-aware mapper. It is built anew on each call.
        if (tag.equals(CommonTags.YEAR)) return NormaliseSynonymFields.forPrimaryTag(CREATE_FIELD, tag).withSynonyms("YEAR");

        return new GenericVorbisCommentTextualTagFieldMapper(tag);
    }
}
