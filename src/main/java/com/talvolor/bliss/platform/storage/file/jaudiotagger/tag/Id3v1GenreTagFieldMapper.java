/*
 * Maps the GENRE tag onto an ID3v1 tag, which only holds genres from the library's predefined
 * genre list. A name that is not on the list is rejected with FieldDataInvalidException.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;

import java.util.Optional;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.reference.GenreTypes;

/**
 * ID3v1 only allows predefined values for GENRE
 */
class Id3v1GenreTagFieldMapper extends DefaultTextualTagFieldMapper {
    public static final DefaultTextualTagFieldMapper INSTANCE = new Id3v1GenreTagFieldMapper();

    private Id3v1GenreTagFieldMapper() {
    }

    @Override
    public Tag getTag() {
        return CommonTags.GENRE;
    }

    @Override
    public void set(org.jaudiotagger.tag.Tag tag, String genreVal) throws FieldDataInvalidException {
        // getIdForName returns null for an unknown name, which leaves the Optional empty and
        // triggers the throw on the next line.
        Optional<Integer> optId3Genre = Optional.ofNullable(GenreTypes.getInstanceOf().getIdForName(genreVal));
        optId3Genre.orElseThrow(() -> new FieldDataInvalidException("Genre '" + genreVal + "' is not a valid ID3v1 genre"));

        ID3v1Tag id3v1Tag = (ID3v1Tag) tag;
        // Writes the list's own name for the resolved id, not the caller's string.
        optId3Genre.map(GenreTypes.getInstanceOf()::getValueForId).ifPresent(id3v1Tag::setGenre);
    }
}
