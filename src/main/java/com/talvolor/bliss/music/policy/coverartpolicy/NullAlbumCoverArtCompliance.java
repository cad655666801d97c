/*
 * A do-nothing album cover-art compliance: changing art performs no change, and both lookups
 * report no cover art.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.NullComplianceExecution;
import com.talvolor.bliss.music.policy.NullCompliance;
import com.talvolor.bliss.platform.activity.model.ComplianceActivity;
import com.talvolor.bliss.platform.activity.model.ComplianceActivityBuilder;
import com.talvolor.bliss.platform.model.Platform;

import java.net.URL;

public class NullAlbumCoverArtCompliance extends NullCompliance implements AlbumCoverArtCompliance {
	public static final NullAlbumCoverArtCompliance INSTANCE = new NullAlbumCoverArtCompliance();

	@Override
	public Execution changeArt(URL url, ComplianceActivityBuilder<? extends ComplianceActivity> activityBuilder, Platform platform) {
		// The URL, activity builder and platform are ignored; each call returns a new null
		// compliance execution.
		return NullComplianceExecution.newInstance();
	}

	@Override
	public CoverArtLocation[] getCompliantCoverArt() {
		// A new zero-length array is returned on each call, so callers can never alter one shared
		// by others.
		return new CoverArtLocation[] {};
	}

	@Override
	public CoverArtLocation[] getAnyCoverArt() {
		return new CoverArtLocation[] {};
	}
}
