package com.talvolor.musicbrainz.query;

import com.talvolor.musicbrainz.ReleaseGroup;
import com.talvolor.util.Option;

import java.io.IOException;

/**
 * Absence is reported as NONE rather than null. Request failures surface as IOException.
 */
public interface ReleaseGroupLookup {

  /**
   * Looks up release group using the mb id it is configured with.
   * 
   * @return an Option containing a ReleaseGroup, which can be NONE
   */
  public abstract Option<ReleaseGroup> execute() throws IOException;

}
