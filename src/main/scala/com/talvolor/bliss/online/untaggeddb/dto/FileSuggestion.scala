/*
 * Pairs a file identifier with tag/value pairs; the factory turns a Java iterable into a Scala
 * List.
 */
package com.talvolor.bliss.online.untaggeddb.dto

import scala.collection.JavaConversions._

case class FileSuggestion(identifier: String, tagsToStrings: List[TagToValue])

object FileSuggestion {
  def fromJavaIterable(identifier: String, tagsToStrings: java.lang.Iterable[TagToValue]): FileSuggestion =
    FileSuggestion(identifier, tagsToStrings.toList)
}

/**
 * One tag name paired with its string value.
 */
case class TagToValue(tag: String, value: String)
