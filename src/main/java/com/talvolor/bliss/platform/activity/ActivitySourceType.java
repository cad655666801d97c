package com.talvolor.bliss.platform.activity;

/**
 * The kind of source an activity came from, e.g. a scan, the system or an album.
 */
public interface ActivitySourceType {
}
