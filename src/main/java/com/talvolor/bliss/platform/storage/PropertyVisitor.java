package com.talvolor.bliss.platform.storage;

/**
 * Receives each tag of a property container with its value, which may be null.
 */
public interface PropertyVisitor {
	void property(Tag tag, String value);
}
