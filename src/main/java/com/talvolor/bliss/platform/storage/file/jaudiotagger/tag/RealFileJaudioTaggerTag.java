package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.google.common.base.Supplier;

import java.io.File;

import org.jaudiotagger.tag.Tag;

/**
 * The tag of a RealMedia file, read and written through jaudiotagger's generic field keys.
 */
class RealFileJaudioTaggerTag extends JaudioTaggerTag {

	public RealFileJaudioTaggerTag(Supplier<Tag> tagSupplier, File file) {
		super(tagSupplier, file);
	}

	@Override
	public String getContainerType() {
		return getClass().getSimpleName();
	}
}
