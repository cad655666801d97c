/*
 * The name and display name carried in a tree node's li_attr.
 */
package com.talvolor.bliss.ui.lib

case class LiAttr(name: String, displayname: String)
