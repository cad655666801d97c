/*
 * Picks the tag wrapper for DSF files by wrapping the file's tag, reached through a supplier, as a
 * DSF tag tied to that file.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerStorageNode;
import com.google.common.base.Supplier;

import org.jaudiotagger.audio.AudioFile;

/**
 * A DSF file's ID3 tag.
 */
class DsfFileJaudioTaggerAudioFile extends DefaultJaudioTaggerAudioFile {

	DsfFileJaudioTaggerAudioFile(Supplier<AudioFile> fileSupplier) {
		super(fileSupplier);
	}

	@Override
	protected JaudioTaggerTag createDefaultJaudioTaggerTagWrapper(AudioFile audioFile) {
		// Unlike the MP3 and AIFF cases, the supplier is handed on rather than called here.
		return new DsfFileJaudioTaggerTag(new JaudioTaggerStorageNode.TagFromAudioFileSupplier(audioFile), audioFile.getFile());
	}
}
