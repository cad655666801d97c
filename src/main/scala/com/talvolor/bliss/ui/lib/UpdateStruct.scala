/*
 * Carries a new value with the storage node and tag it targets.
 */
package com.talvolor.bliss.ui.lib

case class UpdateStruct(value: String, sn: String, tag: String)
