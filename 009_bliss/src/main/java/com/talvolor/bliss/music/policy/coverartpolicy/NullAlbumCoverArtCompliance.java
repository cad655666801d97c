/*
 * Null object for album cover art compliance: installing art does nothing, and both queries report
 * that no cover art exists.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.policy.NullCompliance;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.model.Platform;

import java.net.URL;

/**
 * Null object, does nothing for the policy implementation verifying and
 * installing album art.
 * 
 */
public class NullAlbumCoverArtCompliance extends NullCompliance implements AlbumCoverArtCompliance {
    
    public static final NullAlbumCoverArtCompliance INSTANCE = new NullAlbumCoverArtCompliance();
    
    @Override
    public void changeArt(URL imageLocation, Activity activity, Platform platform) {
        // no op
    }
    
    @Override
    public CoverArtLocation[] getCompliantCoverArt() {
        // Returns a new zero-length array rather than null, so callers can loop over the result
        // without a null check.
        return new CoverArtLocation[0];
    }
    @Override
    public CoverArtLocation[] getAnyCoverArt() {
        return new CoverArtLocation[0];
    }
    
}
