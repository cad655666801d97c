package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.lang.RuntimeIOException;
import com.google.common.cache.Weigher;

import java.io.File;
import java.io.IOException;

/**
 * Weighs a cached file by the in-memory size of its tag.
 */
class ByTagSizeTagWeigher implements Weigher<File, JaudioTaggerAudioFile> {

	@Override
	public int weigh(File file, JaudioTaggerAudioFile audioFile) {
		try {
			return audioFile.getInMemorySize();
		} catch (IOException e) {
			throw new RuntimeIOException("Couldn't measure the tag of " + file.getAbsolutePath(), e);
		}
	}
}
