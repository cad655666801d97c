/*
 * Common contract for release searches, which may throw IOException.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.musicbrainz.Release;

import java.io.IOException;

public interface ReleaseQuery {

  public abstract Iterable<Release> execute() throws IOException;

}
