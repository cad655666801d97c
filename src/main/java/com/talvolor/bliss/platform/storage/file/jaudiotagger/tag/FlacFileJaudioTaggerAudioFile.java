/*
 * Picks the tag wrapper for FLAC files by wrapping the file's tag, reached through a supplier, as
 * a FLAC tag tied to that file.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerStorageNode;
import com.google.common.base.Supplier;

import org.jaudiotagger.audio.AudioFile;

/**
 * A FLAC file's Vorbis comments.
 */
class FlacFileJaudioTaggerAudioFile extends DefaultJaudioTaggerAudioFile {

	FlacFileJaudioTaggerAudioFile(Supplier<AudioFile> fileSupplier) {
		super(fileSupplier);
	}

	@Override
	protected JaudioTaggerTag createDefaultJaudioTaggerTagWrapper(AudioFile audioFile) {
		// The supplier is passed on uncalled, so this method reads no tag itself.
		return new FlacJaudioTaggerTag(new JaudioTaggerStorageNode.TagFromAudioFileSupplier(audioFile), audioFile.getFile());
	}
}
