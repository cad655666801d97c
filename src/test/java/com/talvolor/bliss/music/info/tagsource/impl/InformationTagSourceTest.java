/*
 * Checks that the expected album name comes from the album the information source found, not from
 * the album itself. The album is "Northern Lites", the source returns "Northern Lights", and the
 * single result holds the source's value.
 */
package com.talvolor.bliss.music.info.tagsource.impl;

import static org.junit.Assert.assertEquals;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.apache.commons.httpclient.HttpClientConfigurations;
import com.talvolor.bliss.music.conceptual.model.AlbumBuilder;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InfoQuery;
import com.talvolor.bliss.music.info.InformationSource;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.ResultBatch;
import com.talvolor.bliss.music.info.common.ImmutableAlbumInfo;
import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.stream.Stream;

import org.junit.Test;

public class InformationTagSourceTest {

	@Test
	public void albumNameKeyGivesTheNameFound() {
		// Album info whose NAME property is set to the corrected name.
		final AlbumInfo found = new ImmutableAlbumInfo(null, 1.0).updateProperty(AlbumInfo.NAME, "Northern Lights").getInfo();
		InformationSource source = new InformationSource() {
			@Override
			public Stream<ResultBatch<AlbumInfo>> retrieve(InfoQuery<ReleaseDescription, AlbumInfo> query, HttpClientConfiguration httpConfig) {
				return Stream.of(new ResultBatch<AlbumInfo>(ImmutableList.of(found)));
			}

			@Override
			public void update(AlbumInfo album) {
			}
		};

		// The stub's retrieve ignores the HTTP configuration it is given.
		Iterable<TagResult<String>> expected = new InformationTagSource(source, HttpClientConfigurations.nullConfig())
				.getExpected(new AlbumBuilder().name("Northern Lites").artist("The Aurora Ensemble").buildEager(), TagSourceKeys.forStringTag(CommonTags.ALBUM_NAME));

		// getOnlyElement fails unless there is exactly one result.
		assertEquals("Northern Lights", Iterables.getOnlyElement(expected).getValue());
	}
}
