/*
 * Chains query modifiers into one: apply copies a Java collection into a list, and modify passes
 * the query through them in that order, each getting the previous output.
 */
package com.talvolor.bliss.platform.lookup

import com.talvolor.bliss.music.info.AlbumQuery

import scala.collection.JavaConverters._

object AggregatedQueryModifier {
  def apply(modifiers: java.util.Collection[QueryModifier]): AggregatedQueryModifier = new AggregatedQueryModifier(modifiers.asScala.toList)
}

/**
 * Applies each modifier in turn to the query.
 */
class AggregatedQueryModifier(modifiers: List[QueryModifier]) extends QueryModifier {
  override def modify(query: AlbumQuery): AlbumQuery = modifiers.foldLeft(query)((q, m) => m.modify(q))
}
