package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerStorageNode;
import com.google.common.base.Supplier;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.aiff.AiffTag;

/**
 * An AIFF file's tag, kept in its ID3 chunk.
 */
class AiffFileJaudioTaggerAudioFile extends DefaultJaudioTaggerAudioFile {

	AiffFileJaudioTaggerAudioFile(Supplier<AudioFile> fileSupplier) {
		super(fileSupplier);
	}

	@Override
	protected JaudioTaggerTag createDefaultJaudioTaggerTagWrapper(AudioFile audioFile) {
		// The ID3 tag inside the AIFF tag is the one read and written.
		AiffTag aiffTag = (AiffTag) new JaudioTaggerStorageNode.TagFromAudioFileSupplier(audioFile).get();
		return Mp3FileJaudioTaggerAudioFile.forId3Tag(aiffTag.getID3Tag(), audioFile.getFile());
	}
}
