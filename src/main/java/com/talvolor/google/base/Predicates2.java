package com.talvolor.google.base;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

public class Predicates2 {

	/**
	 * True for an input whose function result passes the predicate.
	 */
	public static <A, B> Predicate<A> functionPredicate(Function<A, ? extends B> function, Predicate<B> predicate) {
		return Predicates.compose(predicate, function);
	}
}
