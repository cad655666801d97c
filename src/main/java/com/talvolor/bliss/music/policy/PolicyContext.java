package com.talvolor.bliss.music.policy;

/**
 * What a policy hands to its responses when they are created, e.g. the cover art lookup.
 */
public interface PolicyContext {
}
