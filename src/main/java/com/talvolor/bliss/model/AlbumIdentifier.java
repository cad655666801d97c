package com.talvolor.bliss.model;

/**
 * An identifier of an album in some catalogue, e.g. a disc id; its text is its toString.
 */
public interface AlbumIdentifier {
	/**
	 * The kind of identifier.
	 */
	interface Type {
	}
}
