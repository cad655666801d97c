/*
 * Track-number mapper for ID3v1. Reads succeed only on an ID3v11Tag and throw an
 * unsupported-property exception for any other tag instance. Writes replace the TRACK field: they
 * build the new field, delete the old one, then set the new one.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.UnsupportedPropertyJatRetrievalException;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.ID3v11Tag;
import org.jaudiotagger.tag.id3.ID3v1TagField;

class Id3v1TrackNumberTagFieldMapper extends DefaultTextualTagFieldMapper {

	public static final DefaultTextualTagFieldMapper INSTANCE = new Id3v1TrackNumberTagFieldMapper();

	private Id3v1TrackNumberTagFieldMapper() {
		// private
	}

	@Override
	public Tag getTag() {
		return CommonTags.TRACK_NUMBER;
	}

	@Override
	public String getValue(org.jaudiotagger.tag.Tag tag) throws UnsupportedPropertyRetrievalException {
		// The check is on the instance type, so a v1.0 tag never reaches the inherited read.
		if (!(tag instanceof ID3v11Tag)) {
			throw new UnsupportedPropertyJatRetrievalException(tag, "ID3v10 does not support tracknumber");
		}
		return super.getValue(tag);
	}

	@Override
	public void set(org.jaudiotagger.tag.Tag tag, String string) throws FieldDataInvalidException {
		// The cast assumes createField returns an ID3v1TagField. A tag whose TRACK field is some
		// other type throws ClassCastException before anything is deleted.
		ID3v1TagField field = (ID3v1TagField) tag.createField(FieldKey.TRACK, string);
		field.setContent(string);
		// The old field is deleted before setting, so only the new track value is left.
		tag.deleteField(FieldKey.TRACK);
		tag.setField(field);
	}

}
