/*
 * Converts between Scala Option and both Guava and java.util Optional, mapping empty to empty in
 * each direction.
 */
package com.talvolor.scala;

import com.google.common.base.Optional;

public class ScalaOptional {

	public static <T> Optional<T> forScala(scala.Option<T> forFile) {
		if (forFile.isDefined()) {
			// fromNullable turns Some(null) into absent instead of failing.
			return Optional.fromNullable(forFile.get());
		}
		return Optional.absent();
	}

public static <T> scala.Option<T> toScala(com.google.common.base.Optional<T> forFile) {
	if (forFile.isPresent()) {
		return scala.Option.apply(forFile.get());
	}
	return scala.Option.empty();
}

public static <T> scala.Option<T> toScala(java.util.Optional<T> forFile) {
	if (forFile.isPresent()) {
		return scala.Option.apply(forFile.get());
	}
	return scala.Option.empty();
}
}
