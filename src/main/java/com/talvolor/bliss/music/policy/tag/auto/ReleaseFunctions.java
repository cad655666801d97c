/*
 * Exposes one shared, stateless Guava Function that maps a Release to its id, for transforming or
 * indexing collections of releases.
 */
package com.talvolor.bliss.music.policy.tag.auto;

import com.talvolor.bliss.policy.tag.auto.Release;
import com.google.common.base.Function;

public class ReleaseFunctions {
	public static final Function<Release, String> ID = ReleaseId.INSTANCE;

	private static final class ReleaseId implements Function<Release, String> {
		public final static ReleaseId INSTANCE = new ReleaseId();

		@Override
		public String apply(Release input) {
			return input.id();
		}
	}
}
