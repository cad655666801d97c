/*
 * Turns a Guava function over a Tuple into a Scala Function2, packing the two arguments into a new
 * Tuple on each call.
 */
package com.talvolor.scala;

import com.talvolor.util.Tuple;
import com.google.common.base.Function;

import scala.Function2;
import scala.runtime.AbstractFunction2;

public class ScalaFunction {

	public static <T1, T2, R> Function2<T1, T2, R> toScala(final Function<Tuple<T1, T2>, R> func) {
		return new AbstractFunction2<T1, T2, R>() {
			public R apply(T1 t1, T2 t2) {
				return func.apply(Tuple.create(t1, t2));
			}
		};
	}
}
