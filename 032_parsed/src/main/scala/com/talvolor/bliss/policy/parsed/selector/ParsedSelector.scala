/*
 * Turns selector strings into SelectorRule values, parsing each distinct string once through a
 * shared cache and returning the result as a vavr Either.
 */
package com.talvolor.bliss.policy.parsed.selector

import com.talvolor.bliss.music.policy.selector.SelectorRule
import com.talvolor.bliss.policy.parsed.selector.PolicySelectorParser.{NoSuccess, ParseResult, Success}
import io.vavr.control.Either

object ParsedSelector {
  /**
   * Keyed by exact selector text; failed parses are cached too.
   */
  val cmdCache = scala.collection.mutable.Map[String, ParseResult[SelectorRule]]()

  /**
   * Locks the object because the mutable map is shared across callers.
   */
  def getOrParseCommand(code: String): ParseResult[SelectorRule] = synchronized {
    cmdCache.getOrElseUpdate(code, PolicySelectorParser.parse(code))
  }
}

class ParsedSelector(selector: String) {
  lazy val parsedSelectorResult: ParseResult[SelectorRule] = ParsedSelector.getOrParseCommand(selector)
  /**
   * Failures go left, rules right.
   */
  def parse(): Either[NoSuccess, SelectorRule] = {
    parsedSelectorResult match {
      case e: NoSuccess => Either.left(e)
      case s: Success[SelectorRule] =>
        Either.right(s.result)
    }
  }
}
