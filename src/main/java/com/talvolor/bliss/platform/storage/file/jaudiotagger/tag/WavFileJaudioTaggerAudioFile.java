/*
 * WAV variant of DefaultJaudioTaggerAudioFile that changes only the tag factory, wrapping the
 * file's tag as a WavFileJaudioTaggerTag.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerStorageNode;
import com.google.common.base.Supplier;

import org.jaudiotagger.audio.AudioFile;

/**
 * A WAV file's tag, kept in its ID3 chunk.
 */
class WavFileJaudioTaggerAudioFile extends DefaultJaudioTaggerAudioFile {

	WavFileJaudioTaggerAudioFile(Supplier<AudioFile> fileSupplier) {
		super(fileSupplier);
	}

	@Override
	protected JaudioTaggerTag createDefaultJaudioTaggerTagWrapper(AudioFile audioFile) {
		// The tag is reached through a TagFromAudioFileSupplier over the same AudioFile, and the
		// underlying File goes along with it.
		return new WavFileJaudioTaggerTag(new JaudioTaggerStorageNode.TagFromAudioFileSupplier(audioFile), audioFile.getFile());
	}
}
