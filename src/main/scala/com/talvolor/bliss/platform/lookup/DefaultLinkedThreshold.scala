package com.talvolor.bliss.platform.lookup

import com.google.common.base.Predicate

/**
 * True for scores at or above the threshold.
 */
class DefaultLinkedThreshold(threshold: Double) extends Predicate[java.lang.Double] with Serializable {
  override def apply(score: java.lang.Double): Boolean = score >= threshold
}
