/*
 * Ogg variant of DefaultJaudioTaggerAudioFile that overrides only the tag factory, so the file's
 * tag is wrapped as a VorbisCommentJaudioTaggerTag.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerStorageNode;
import com.google.common.base.Supplier;

import org.jaudiotagger.audio.AudioFile;

/**
 * An Ogg Vorbis file's Vorbis comments.
 */
class OggFileJaudioTaggerAudioFile extends DefaultJaudioTaggerAudioFile {

	OggFileJaudioTaggerAudioFile(Supplier<AudioFile> fileSupplier) {
		super(fileSupplier);
	}

	@Override
	protected JaudioTaggerTag createDefaultJaudioTaggerTagWrapper(AudioFile audioFile) {
		// The tag comes from a TagFromAudioFileSupplier over the same AudioFile, and the wrapper
		// also receives the File behind it.
		return new VorbisCommentJaudioTaggerTag(new JaudioTaggerStorageNode.TagFromAudioFileSupplier(audioFile), audioFile.getFile());
	}
}
