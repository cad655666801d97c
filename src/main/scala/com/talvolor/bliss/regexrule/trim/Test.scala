/*
 * Builds one Trim instance when this object is first accessed.
 */
package com.talvolor.bliss.regexrule.trim

object Test {

  val t = new Trim()
}
