package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.model.Platform;

import java.net.URL;

public interface AlbumCoverArtCompliance extends Compliance {
	/**
	 * Applies the artwork found at the given location as this album's art, as part of the given
	 * activity.
	 */
	public void changeArt(URL artworkSourceLocation, Activity associatedActivity, Platform platform);
	/**
	 * Get compliant {@link CoverArtLocation}s.
	 */
	public CoverArtLocation[] getCompliantCoverArt();
	/**
	 * Get any {@link CoverArtLocation}s identified during assessment.
	 * <br/>
	 * These may not be compliant to the constraints, but could be used as 'placeholder' art instead of nothing.
	 */
	public CoverArtLocation[] getAnyCoverArt();
}
