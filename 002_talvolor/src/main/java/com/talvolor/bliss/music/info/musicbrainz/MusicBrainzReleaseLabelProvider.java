/*
 * Only lookup by tags gives a real label, backed by MusicBrainzTagsIdentifyingReleaseLabel.
 * Lookups by identifier, barcode and catalog number all return NullReleaseLabel.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.Label;
import com.talvolor.bliss.music.info.LabelProvider;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.common.NullReleaseLabel;

import java.net.URI;

public class MusicBrainzReleaseLabelProvider implements LabelProvider<AlbumInfo> {

	@Override
	public Label<AlbumInfo> forIdentifier(final URI descriptor) {
		// Raw cast so the shared NullReleaseLabel instance fits the generic return type.
		return (Label) NullReleaseLabel.INSTANCE;
	}

	@Override
	public Label<AlbumInfo> forBarcode(final String barcode) {
		return (Label) NullReleaseLabel.INSTANCE;
	}

	@Override
	public Label<AlbumInfo> forCatNo(final String catNo) {
		return (Label) NullReleaseLabel.INSTANCE;
	}

	@Override
	public Label<AlbumInfo> forTags(final ReleaseDescription release) {
		return new MusicBrainzTagsIdentifyingReleaseLabel(release);
	}
	
}
