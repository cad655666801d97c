package com.talvolor.bliss.ui.comet

object FixesCounter {
  /** The remaining fixes last shown before the first poll: none yet */
  val FIXES_COUNTER_INITIAL_VAL = ""
}
