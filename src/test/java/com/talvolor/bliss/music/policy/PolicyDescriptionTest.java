/*
 * Checks that a policy description built with no inputs keeps the description given to
 * withDescription.
 */
package com.talvolor.bliss.music.policy;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.music.policy.tagsync.model.TagSyncPolicyName;

import org.junit.Test;

public class PolicyDescriptionTest {

	@Test
	public void buildWithoutInputsUsesDescriptionSetOnBuilder() {
		PolicyDescription description = PolicyDescription
				.builder("missing", PolicyDescriptionContext.newInstance(TagSyncPolicyName.NAME, "Tags"))
				.withDescription("Missing artwork").build();

		assertEquals("Missing artwork", description.getDescription());
	}
}
