package com.talvolor.bliss.music.info.common

import com.talvolor.bliss.music.info.Property
import com.talvolor.util.Option

/**
 * Gives a property value by applying a function to the input; a null result gives no value.
 */
class FunctionPostProcessor[I, O, T](f: I => O) extends PostProcessor[I, O, T, AnyRef] {
  override def execute(input: I, property: Property[O], score: Double): Option[O] = Option.notNull(f(input))
}
