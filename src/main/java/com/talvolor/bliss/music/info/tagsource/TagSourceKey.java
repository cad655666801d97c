package com.talvolor.bliss.music.info.tagsource;

/**
 * Names what a tag source is asked for; T is the type of the values it gives.
 */
public interface TagSourceKey<T> {
}
