/*
 * Orders responses by descending probability, so the most probable response comes first.
 */
package com.talvolor.bliss.music.policy;

import com.google.common.collect.Ordering;

public class ResponseOrdering {
	
	public static Ordering<Response> byScore() {
		return 
			Ordering.natural()
			.onResultOf(Response::getProbability)
			.reverse();
	}

}
