/*
 * Checks that AggregatedFacadeTagComplianceAssessmentPart keeps the tag passed to its constructor,
 * GENRE, through a serialisation round trip. One child reports on ARTIST, so a result of only
 * GENRE shows that the tags do not come from the children.
 */
package com.talvolor.bliss.music.policy.tagsync;

import static org.junit.Assert.assertArrayEquals;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.tagsync.allowablegenres.GenreIsAllowedPart;
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagComplianceAssessmentPart;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.collect.ImmutableList;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.Test;

public class AggregatedFacadeTagComplianceAssessmentPartTest {

	@Test
	public void serialisationKeepsTheGivenTag() {
		AggregatedFacadeTagComplianceAssessmentPart part = new AggregatedFacadeTagComplianceAssessmentPart(ImmutableList.of(
				new GenreIsAllowedPart(),
				new DefaultIndividualTagComplianceAssessmentPart(CommonTags.ARTIST, "Artist", ComplianceState.COMPLIANT, "Artist is set")),
				CommonTags.GENRE);

		AggregatedFacadeTagComplianceAssessmentPart copy = SerializationUtils.roundtrip(part);

		assertArrayEquals(new Tag[]{CommonTags.GENRE}, copy.getTags());
	}
}
