package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.google.common.base.Supplier;

import java.io.File;

import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.wav.WavTag;

/**
 * The ID3 tag inside a WAV file's tag: every operation goes to the given ID3 wrapper, and writes
 * go to the WAV tag's ID3 part.
 */
class EmbeddedWavJaudioTaggerTag extends FileLevelJaudioTaggerTag {
	private final JaudioTaggerTag id3Tag;

	public EmbeddedWavJaudioTaggerTag(Supplier<Tag> tagSupplier, File file, JaudioTaggerTag id3Tag) {
		super(tagSupplier, file);
		this.id3Tag = id3Tag;
	}

	@Override
	protected JaudioTaggerTag getChildTag(Tag fileTag) {
		return id3Tag;
	}

	@Override
	protected AbstractID3v2Tag getChildJatTag(Tag fileTag) {
		return ((WavTag) fileTag).getID3Tag();
	}
}
