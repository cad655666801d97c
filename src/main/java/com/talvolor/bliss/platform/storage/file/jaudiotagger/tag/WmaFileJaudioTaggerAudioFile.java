/*
 * WMA variant of DefaultJaudioTaggerAudioFile whose only change is the tag factory.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerStorageNode;
import com.google.common.base.Supplier;

import org.jaudiotagger.audio.AudioFile;

/**
 * A WMA (ASF) file's tag.
 */
class WmaFileJaudioTaggerAudioFile extends DefaultJaudioTaggerAudioFile {

	WmaFileJaudioTaggerAudioFile(Supplier<AudioFile> fileSupplier) {
		super(fileSupplier);
	}

	@Override
	protected JaudioTaggerTag createDefaultJaudioTaggerTagWrapper(AudioFile audioFile) {
		// Wraps this AudioFile's tag, reached through a TagFromAudioFileSupplier, in a
		// WmaFileJaudioTaggerTag, together with the underlying File.
		return new WmaFileJaudioTaggerTag(new JaudioTaggerStorageNode.TagFromAudioFileSupplier(audioFile), audioFile.getFile());
	}
}
