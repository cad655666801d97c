/*
 * Reads the trim.regexrule resource from this package into one string, closing the stream
 * afterward.
 */
package com.talvolor.bliss.regexrule.trim

object RuleLoader {

  def loadScript() = {
    val source = scala.io.Source.fromInputStream(getClass.getResourceAsStream("trim.regexrule"))
    try source.mkString finally source.close()
  }
}
