package com.talvolor.bliss.music.policy.tagsync.model;

import com.talvolor.bliss.music.policy.MusicPolicyName;

/**
 * The name of the tag sync policy, kept apart from the policy so that parts can name their source
 * without loading it.
 */
public final class TagSyncPolicyName {

	public static final MusicPolicyName NAME = MusicPolicyName.valueOf("com.talvolor.bliss.music.policy.tagsync.TagSyncPolicy");

	private TagSyncPolicyName() {
	}
}
