/*
 * Maps each kind of release identifier to a Wikipedia label. Page URIs and release tags get labels
 * that query DBpedia, while barcodes and catalogue numbers always get the shared NullReleaseLabel,
 * because neither DBpedia query builder accepts them.
 */
package com.talvolor.bliss.music.info.wikipedia;

import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.Label;
import com.talvolor.bliss.music.info.LabelProvider;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.common.NullReleaseLabel;

import java.net.URI;

public class WikipediaReleaseLabelProvider implements LabelProvider<AlbumInfo>{
	public Label<AlbumInfo> forIdentifier(URI descriptor) {
		return new WikipediaUriIdentifyingReleaseLabel(descriptor);
	}

	public Label<AlbumInfo> forBarcode(String barcode) {
		return (Label) NullReleaseLabel.INSTANCE;
	}

	public Label<AlbumInfo> forCatNo(String catNo) {
		return (Label) NullReleaseLabel.INSTANCE;
	}

	public Label<AlbumInfo> forTags(ReleaseDescription release) {
		return new WikipediaTagsIdentifyingReleaseLabel(release);
	}

}
