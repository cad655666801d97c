package com.talvolor.musicbrainz.query;

import com.talvolor.musicbrainz.Release;
import com.talvolor.util.Option;

import java.io.IOException;

/**
 * Absence is reported as NONE rather than null. Request failures surface as IOException.
 */
public interface ReleaseLookup {

  /**
   * Looks up release using the mb id it is configured with.
   * 
   * @return an Option containing a Release, which can be NONE
   */
  public abstract Option<Release> execute() throws IOException;

}
