/*
 * Named tag constants, each built from a string equal to its field name.
 */
package com.talvolor.bliss.platform.storage.model;

import com.talvolor.bliss.platform.storage.Tag;

public class CommonTags {
	public static final Tag ARTIST = new Tag("ARTIST");
	public static final Tag ALBUM_NAME = new Tag("ALBUM_NAME");
    public static final Tag YEAR = new Tag("YEAR");
	public static final Tag COMMENT = new Tag("COMMENT");
    public static final Tag GENRE = new Tag("GENRE");
    public static final Tag TRACK_NAME = new Tag("TRACK_NAME");
    public static final Tag ALBUM_ARTIST = new Tag("ALBUM_ARTIST");
    public static final Tag COMPILATION = new Tag("COMPILATION");
    /**
     * `MutablePropertyStorageNode` stores an artwork list under this key instead of a string, so
     * its `getProperties` leaves the key out.
     */
    public static final Tag COVER_ART = new Tag("COVER_ART");
    public static final Tag TRACK_NUMBER = new Tag("TRACK_NUMBER");
    public static final Tag DISC_NUMBER = new Tag("DISC_NUMBER");
}
