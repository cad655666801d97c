package com.talvolor.bliss.platform.storage;

import java.io.Serializable;

/**
 * Name of a property of a storage node, such as a tag field of a music file. Two tags with the
 * same name are equal; toString gives the name, which is also the form the tag index stores.
 */
public final class Tag implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	public Tag(String name) {
		this.name = name;
	}

	public static Tag valueOf(String name) {
		return new Tag(name);
	}

	/**
	 * Reverses Tags.toFriendlyName, and also reads lower-case names as used in configuration keys:
	 * "Album artist" and "album_artist" both give ALBUM_ARTIST.
	 */
	public static Tag fromFriendlyName(String friendlyName) {
		return new Tag(friendlyName.trim().toUpperCase().replace(' ', '_'));
	}

	public String name() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Tag && ((Tag) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
