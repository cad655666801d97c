package com.talvolor.bliss.platform.storage;

/**
 * Whether a storage node can hold a tag: OK, or not until an ID3v2 tag is added to an ID3v1-only
 * file.
 */
public enum TagSupport {
	OK,
	ID3V1_REQUIRES_ID3V2
}
