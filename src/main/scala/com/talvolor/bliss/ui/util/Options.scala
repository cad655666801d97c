package com.talvolor.bliss.ui.util

import com.talvolor.util.{Option => TalvolorOption}

/**
 * Options utility - e.g. conversion from option types of other libraries.
 */
object Options {

  /**
   * Implicit: an empty TalvolorOption becomes None, a present value becomes Some.
   */
  implicit def scalaOptionForTalvolorOption[T](talvolorOption: TalvolorOption[T]) : Option[T] =
    talvolorOption map {
      new TalvolorOption.Function[T,Some[T]] {
        def run(contained: T): Some[T] = Some(contained)
      }
    } getOrElse(None)

}
