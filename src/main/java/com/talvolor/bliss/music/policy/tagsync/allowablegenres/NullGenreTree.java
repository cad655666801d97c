/*
 * Empty genre tree as an enum singleton: every query returns an empty immutable list.
 */
package com.talvolor.bliss.music.policy.tagsync.allowablegenres;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A tree with no genres.
 */
public enum NullGenreTree implements GenreTree {
	INSTANCE;

	@Override
	public List<GenreNode> getRoots() {
		return ImmutableList.of();
	}

	@Override
	public List<GenreNode> all() {
		return ImmutableList.of();
	}

	@Override
	public Iterable<GenreNode> findBySimilarName(final String genreName) {
		return ImmutableList.of();
	}
}
