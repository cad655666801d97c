/*
 * Converts tree nodes, with their nested li_attr values, into lift-json values through implicit
 * conversions that use the default formats.
 */
package com.talvolor.bliss.ui.lib

import net.liftweb.json.JsonAST.JValue
import net.liftweb.json.Extraction._

import scala.collection.Iterable

object JsTree {
  private implicit val formats = net.liftweb.json.DefaultFormats

  implicit def toJson(item: JsTreeNode): JValue = decompose(item)

  implicit def toJson(items: Iterable[JsTreeNode]): Iterable[JValue] = items map( x => toJson(x))
}
