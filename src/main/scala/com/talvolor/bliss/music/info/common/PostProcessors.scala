/*
 * Factories for FunctionPostProcessor: the multi form types the result as an Iterable of element
 * type O.
 */
package com.talvolor.bliss.music.info.common

object PostProcessors {

  def functionPostProcessorSingle[I, O](f: I => O): PostProcessor[I, O, O, AnyRef] = new FunctionPostProcessor[I, O, O](f)

  def functionPostProcessorMulti[I, O](f: I => java.lang.Iterable[O]): PostProcessor[I, java.lang.Iterable[O], O, AnyRef] =
    new FunctionPostProcessor[I, java.lang.Iterable[O], O](f)
}
