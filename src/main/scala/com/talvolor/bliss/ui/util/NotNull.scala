/*
 * Wraps a possibly null reference: null gives None, anything else Some.
 */
package com.talvolor.bliss.ui.util

object NotNull {

  def apply[A <: AnyRef](ref: A): Option[A] = Option(ref)

}
