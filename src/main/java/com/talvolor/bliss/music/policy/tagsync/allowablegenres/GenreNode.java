package com.talvolor.bliss.music.policy.tagsync.allowablegenres;

import com.talvolor.util.Option;

import java.util.List;

/**
 * A genre with its more specific genres as children, e.g. Rock with child Hard Rock.
 */
public interface GenreNode {

	String getName();

	List<GenreNode> getChildren();

	Option<GenreNode> getParent();

	/**
	 * This node followed by all its descendants, depth first.
	 */
	List<GenreNode> all();

	/**
	 * The nodes of this branch whose names are like the given genre name.
	 */
	Iterable<GenreNode> find(String genreName);
}
