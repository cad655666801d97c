package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.Tag;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;

/**
 * A tag without a generic field key is a Vorbis comment of the tag's name, e.g. "ARTISTSORT".
 */
public class GenericVorbisCommentTextualTagFieldMapper extends GenericTextualTagFieldMapper {

	public GenericVorbisCommentTextualTagFieldMapper(Tag tag) {
		super(tag);
	}

	@Override
	protected String doGetValue(org.jaudiotagger.tag.Tag fileTag) {
		// fileTag must be a VorbisCommentTag, or this cast throws ClassCastException.
		return ((VorbisCommentTag) fileTag).getFirst(getTag().name());
	}

	@Override
	protected void setGeneric(org.jaudiotagger.tag.Tag fileTag, String value) throws FieldDataInvalidException {
		VorbisCommentTag vorbisTag = (VorbisCommentTag) fileTag;
		vorbisTag.setField(vorbisTag.createField(getTag().name(), value));
	}
}
