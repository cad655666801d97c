/*
 * Factory for tag source keys. A key for a tag is made fresh on each call, with its value type set
 * by the method chosen, while the tracks key is a single shared instance.
 */
package com.talvolor.bliss.music.info.tagsource.impl;

import com.talvolor.bliss.music.info.tagsource.TagSourceKey;
import com.talvolor.bliss.platform.storage.Tag;

public class TagSourceKeys {

    /**
     * One anonymous instance with no equals override, so the tracks key matches only itself by
     * identity; toString gives it a readable name.
     */
    private static final TagSourceKey<Iterable<TagSourceTrack>> TRACKS = new DefaultTagSourceKey<Iterable<TagSourceTrack>>() {
        @Override
        public String toString() {
            return "TracksTagSourceKey";
        }
    };

    private TagSourceKeys() {
    }

    /**
     * String and boolean tags use the same key class; only the declared value type differs.
     */
    public static TagSourceKey<String> forStringTag(Tag tag) {
        return new BlissTagTagSourceKey<String>(tag);
    }

    public static TagSourceKey<Boolean> forBooleanTag(Tag tag) {
        return new BlissTagTagSourceKey<Boolean>(tag);
    }

    /**
     * The key for the tracks of a release, whose values are the tracks in order.
     */
    public static TagSourceKey<Iterable<TagSourceTrack>> tracks() {
        return TRACKS;
    }
}
