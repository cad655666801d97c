/*
 * One tree node serialized to JSON; children defaults to true.
 */
package com.talvolor.bliss.ui.lib

case class JsTreeNode(id: String, text: String, li_attr: LiAttr, children: Boolean = true)
