package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.Tag;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.flac.FlacTag;

/**
 * A tag without a generic field key is a Vorbis comment of the tag's name inside the FLAC tag.
 */
public class GenericFlacTextualTagFieldMapper extends GenericTextualTagFieldMapper {

	public GenericFlacTextualTagFieldMapper(Tag tag) {
		super(tag);
	}

	@Override
	protected String doGetValue(org.jaudiotagger.tag.Tag fileTag) {
		// fileTag must be a FlacTag, or this cast throws ClassCastException.
		return ((FlacTag) fileTag).getFirst(getTag().name());
	}

	@Override
	protected void setGeneric(org.jaudiotagger.tag.Tag fileTag, String value) throws FieldDataInvalidException {
		FlacTag flacTag = (FlacTag) fileTag;
		flacTag.setField(flacTag.createField(getTag().name(), value));
	}
}
