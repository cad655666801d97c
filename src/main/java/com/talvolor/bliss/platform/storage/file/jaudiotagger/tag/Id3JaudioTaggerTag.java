/*
 * Base for the ID3 tag variants. It adds helpers that read a file as an MP3File, and it builds
 * artwork adapters whose location comes from this tag's identifier.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerIO;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerId3ArtworkAdapter;
import com.talvolor.bliss.policy.coverart.lookup.common.EmbeddedCoverArtLocation;
import com.google.common.base.Supplier;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.Tag;

abstract class Id3JaudioTaggerTag extends JaudioTaggerTag{

	public Id3JaudioTaggerTag(Supplier<Tag> loader, File file) {
		super(loader, file);
	}
	
	/**
	 * Reads the file through JaudioTaggerIO, then narrows the result. A file that is not read as
	 * an MP3File raises IllegalStateException naming its absolute path.
	 */
	protected MP3File getMp3File(java.io.File file) throws IOException {
		
		final AudioFile audioFile = JaudioTaggerIO.readAudioFileGeneraliseException(file);
		return asMp3File(audioFile);
	}

	protected MP3File asMp3File(AudioFile audioFile) {
		if (audioFile instanceof MP3File) {
			return (MP3File) audioFile;
		}
		else {
			throw new IllegalStateException(audioFile.getFile().getAbsolutePath() + " is not an MP3 file");
		}
	}

	@Override
	protected Artwork createArtwork(org.jaudiotagger.tag.images.Artwork artwork) {
		// Null artwork maps to null instead of an adapter with an empty image.
		if(artwork == null){
			return null;
		}
		// The embedded-art URI is derived from this tag's identifier, so each artwork adapter
		// points back at the music file it came from.
		return new JaudioTaggerId3ArtworkAdapter(artwork, EmbeddedCoverArtLocation.embeddedArtUriForMusicFileUri(getIdentifer()));
	}


}
