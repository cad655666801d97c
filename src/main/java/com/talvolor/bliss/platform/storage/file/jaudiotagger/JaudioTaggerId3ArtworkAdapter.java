/*
 * Artwork taken from an ID3 tag, adding nothing to the base adapter but its type.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger;

import java.net.URI;

/**
 * Artwork embedded in an ID3 tag.
 */
public class JaudioTaggerId3ArtworkAdapter extends JaudioTaggerArtworkAdapter {

	public JaudioTaggerId3ArtworkAdapter(org.jaudiotagger.tag.images.Artwork artwork, URI source) {
		super(artwork, source);
	}
}
