package com.talvolor.bliss.music.policy.tagsync.allowablegenres;

import java.util.List;

/**
 * The known genres, as trees from the most general genres down.
 */
public interface GenreTree {

	List<GenreNode> getRoots();

	/**
	 * Every node of every root, depth first.
	 */
	List<GenreNode> all();

	Iterable<GenreNode> findBySimilarName(String genreName);
}
