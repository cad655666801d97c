/*
 * RealMedia variant of DefaultJaudioTaggerAudioFile whose only change is the tag factory.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerStorageNode;
import com.google.common.base.Supplier;

import org.jaudiotagger.audio.AudioFile;

/**
 * A RealMedia file's tag.
 */
class RealFileJaudioTaggerAudioFile extends DefaultJaudioTaggerAudioFile {

	RealFileJaudioTaggerAudioFile(Supplier<AudioFile> fileSupplier) {
		super(fileSupplier);
	}

	@Override
	protected JaudioTaggerTag createDefaultJaudioTaggerTagWrapper(AudioFile audioFile) {
		// Wraps this AudioFile's tag, reached through a TagFromAudioFileSupplier, in a
		// RealFileJaudioTaggerTag, and passes the underlying File as well.
		return new RealFileJaudioTaggerTag(new JaudioTaggerStorageNode.TagFromAudioFileSupplier(audioFile), audioFile.getFile());
	}
}
