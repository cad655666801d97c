package com.talvolor.bliss.music.tagged;

/**
 * How cover art of an album is downloaded and stored.
 */
public interface DownloadAndStoreStrategy {
}
