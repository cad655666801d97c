package com.talvolor.bliss.music.policy.tagsync.allowablegenres;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class GenreUtils {

	private GenreUtils() {
	}

	/**
	 * The names of all genres of the tree, depth first.
	 */
	public static List<String> listAllGenres(final GenreTree genreTree) {
		final ImmutableList.Builder<String> names = ImmutableList.builder();
		for (final GenreNode node : genreTree.all()) {
			names.add(node.getName());
		}
		return names.build();
	}
}
