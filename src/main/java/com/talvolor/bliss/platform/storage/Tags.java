package com.talvolor.bliss.platform.storage;

/**
 * Helpers for tag names shown to the user.
 */
public class Tags {

	/**
	 * ALBUM_ARTIST gives "Album artist"; Tag.fromFriendlyName reverses it.
	 */
	public static String toFriendlyName(Tag tag) {
		String lower = tag.name().replace('_', ' ').toLowerCase();
		return lower.isEmpty() ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
	}
}
