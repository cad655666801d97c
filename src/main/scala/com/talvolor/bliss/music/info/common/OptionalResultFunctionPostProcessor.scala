package com.talvolor.bliss.music.info.common

import com.talvolor.bliss.music.info.Property
import com.talvolor.util.Option

object OptionalResultFunctionPostProcessor {
  def single[I, R <: Option[_]](f: I => R): OptionalResultFunctionPostProcessor[I] = new OptionalResultFunctionPostProcessor[I](f)
}

/**
 * Gives a property value by applying a function to the input that may find no value.
 */
class OptionalResultFunctionPostProcessor[I](f: I => Option[_]) extends PostProcessor[I, AnyRef, AnyRef, AnyRef] {
  override def execute(input: I, property: Property[AnyRef], score: Double): Option[AnyRef] = f(input).asInstanceOf[Option[AnyRef]]
}
