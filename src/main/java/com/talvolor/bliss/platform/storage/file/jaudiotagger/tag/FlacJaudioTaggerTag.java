/*
 * Adapts a FLAC tag. It reuses VorbisCommentJaudioTaggerTag for turning fields into storage Tags
 * and for deciding which fields can be visited. Text values are written through
 * GenericFlacTextualTagFieldMapper, except YEAR, which goes through NormaliseSynonymFields.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.google.common.base.Supplier;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.flac.FlacTag;

class FlacJaudioTaggerTag extends JaudioTaggerTag {
	/**
	 * Casts to FlacTag, so passing any other tag type raises ClassCastException.
	 */
	private static final NormaliseSynonymFields.TagFieldCreator CREATE_FIELD = new NormaliseSynonymFields.TagFieldCreator() {
		@Override
		public TagField create(Tag fileTag, String key, String value) {
			return ((FlacTag) fileTag).createField(key, value);
		}
	};

	public FlacJaudioTaggerTag(Supplier<Tag> loader, File file) {
		super(loader, file);
	}

	@Override
	public String getContainerType() {
		// Returns the runtime class's simple name, so a subclass reports its own name.
		return getClass().getSimpleName();
	}

	@Override
	protected com.talvolor.bliss.platform.storage.Tag tagFor(TagField textField) {
		// Builds a fresh VorbisCommentJaudioTaggerTag over the same supplier and file on every
		// call, and keeps no reference to it.
		return new VorbisCommentJaudioTaggerTag(tagSupplier, file).tagFor(textField);
	}

    @Override
    protected DefaultTextualTagFieldMapper doGetTextualTagFieldMapper(com.talvolor.bliss.platform.storage.Tag tag) {
		if (tag.equals(CommonTags.YEAR)) {
			// YEAR is the primary tag. Fields named "YEAR" are passed as its synonym, and
			// CREATE_FIELD creates any new FLAC fields needed.
			return NormaliseSynonymFields.forPrimaryTag(CREATE_FIELD, tag).withSynonyms("YEAR");
		} else {
			return new GenericFlacTextualTagFieldMapper(tag);
		}
    }

    @Override
    protected boolean canBeVisited(TagField field) throws IOException {
        return new VorbisCommentJaudioTaggerTag(tagSupplier, file).canBeVisited(field);
    }

}
