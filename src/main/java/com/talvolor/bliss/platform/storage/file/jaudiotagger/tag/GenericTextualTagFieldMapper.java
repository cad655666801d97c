package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.Tag;

/**
 * Textual mapper for any tag, through jaudiotagger's generic field keys.
 */
public class GenericTextualTagFieldMapper extends DefaultTextualTagFieldMapper {
	private final Tag tag;

	public GenericTextualTagFieldMapper(Tag tag) {
		this.tag = tag;
	}

	@Override
	public Tag getTag() {
		return tag;
	}
}
