/*
 * Kinds of response a policy activity responder can carry, UNKNOWN among them.
 */
package com.talvolor.bliss.music.policy;

public enum PolicyActivityResponseType {
    UNKNOWN,
    CHANGE_COVER_ART,
    ADD_ID3V2_TAG,
    IGNORE,
    RESIZE_DOWN,
    REMOVE_EMBEDDED_ART,
    REGULATE_ART_COUNT,
    CORRECT_ALL_FILE_PATHS,
    SYNC_TAGS,
    CONVERT_IMAGE_TYPE

}
