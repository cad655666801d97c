/*
 * Converts each way between scala.Option and the project's Option by testing for a value and
 * rewrapping it.
 */
package com.talvolor.scala;

import com.talvolor.util.Option;

/**
 * Converts between scala.Option and {@link Option}.
 */
public class ScalaOption {

	public static <T> Option<T> forScala(scala.Option<T> option) {
		return option.isDefined() ? Option.some(option.get()) : Option.<T>none();
	}

	public static <T> scala.Option<T> toScala(Option<T> option) {
		return option.populated() ? scala.Option.apply(option.get()) : scala.Option.<T>empty();
	}
}
