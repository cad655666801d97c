/*
 * Picks the tag wrapper for MP4 files by wrapping the file's tag, reached through a supplier, as
 * an MP4 tag tied to that file.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerStorageNode;
import com.google.common.base.Supplier;

import org.jaudiotagger.audio.AudioFile;

/**
 * An MP4 (M4A) file's iTunes-style tag.
 */
class Mp4FileJaudioTaggerAudioFile extends DefaultJaudioTaggerAudioFile {

	Mp4FileJaudioTaggerAudioFile(Supplier<AudioFile> fileSupplier) {
		super(fileSupplier);
	}

	@Override
	protected JaudioTaggerTag createDefaultJaudioTaggerTagWrapper(AudioFile audioFile) {
		// The supplier is passed on uncalled, so this method reads no tag itself.
		return new Mp4JaudioTaggerTag(new JaudioTaggerStorageNode.TagFromAudioFileSupplier(audioFile), audioFile.getFile());
	}
}
