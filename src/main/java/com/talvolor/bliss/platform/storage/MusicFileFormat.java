package com.talvolor.bliss.platform.storage;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The music file formats whose tags can be read and written, each with its file extensions.
 */
public enum MusicFileFormat {
	MP3("mp3"),
	FLAC("flac"),
	OGG("ogg", "oga"),
	MP4("mp4", "m4a", "m4p", "m4b"),
	RA("ra"),
	RM("rm"),
	WMA("wma"),
	WAV("wav"),
	AIFF("aif", "aiff", "aifc"),
	DSF("dsf");

	private final Set<String> extensions;

	private MusicFileFormat(String... extensions) {
		this.extensions = ImmutableSet.copyOf(extensions);
	}

	/**
	 * Case-insensitive, without the dot: "MP3" and "mp3" are both extensions of MP3.
	 */
	public boolean hasExtension(String extension) {
		return extension != null && extensions.contains(extension.toLowerCase());
	}

	public Set<String> getExtensions() {
		return extensions;
	}
}
