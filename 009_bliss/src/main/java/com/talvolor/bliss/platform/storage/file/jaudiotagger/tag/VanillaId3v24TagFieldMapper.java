/*
 * Writes an ID3v2.4 field by looking up the ID3v24FieldKey constant whose name exactly matches the
 * mapped tag's name.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.Tag;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.id3.ID3v24FieldKey;
import org.jaudiotagger.tag.id3.ID3v24Tag;

public class VanillaId3v24TagFieldMapper extends VanillaId3v2TagFieldMapper {

	public VanillaId3v24TagFieldMapper(final Tag tag) {
		super(tag);
	}

	@Override
	protected void setGeneric(final org.jaudiotagger.tag.Tag fileTag, final String value) throws FieldDataInvalidException {
		// The cast requires an ID3v24Tag, and valueOf throws IllegalArgumentException when no
		// constant has that name.
		fileTag.setField(((ID3v24Tag) fileTag).createField(ID3v24FieldKey.valueOf(getTag().name()), value));
	}

}
