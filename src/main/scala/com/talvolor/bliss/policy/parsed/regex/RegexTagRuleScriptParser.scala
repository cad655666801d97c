/*
 * Parses a rule script into a RegexTagRuleScript using Scala parser combinators. ruleScript reads,
 * in order, optional '#' comment lines, "rule <name>", "with label" plus a quoted string, "has
 * alternatives" with comma-separated named blocks of find/replace pairs, and "applies to" with
 * comma-separated tag names. parse fails unless the whole input matches, and RegexParsers skips
 * whitespace, newlines included, between tokens.
 */
package com.talvolor.bliss.policy.parsed.regex

import com.talvolor.bliss.platform.storage.Tag
import org.apache.commons.lang3.StringUtils

import scala.util.matching.Regex
import scala.util.parsing.combinator.RegexParsers

object RegexTagRuleScriptParser extends RegexParsers {

  val comma = ","
  val openBrace = "{"
  val closeBrace = "}"
  val newline = "\n"
  val forwardSlash = "/"

  val rule = "rule"
  val `with` = "with"
  val label = "label"
  val applies = "applies"
  val to = "to"
  val has = "has"
  val alternatives = "alternatives"
  val find = "find"
  val replace = "replace"

  def ruleName = """[\w_]+""".r

  def javaString: Regex = javaString(List.empty)

  /**
    * Creates a regular expression that matches a java string with possible escaped characters
    *
    * @param disallow Characters that are not allowed in the String.
    */
  def javaString(disallow: List[Char]): Regex = {
    // Each character is either a non-control, non-backslash character outside disallow, a
    // backslash escaping a backslash, quote, disallowed character or one of bfnrt, or a
    // backslash-u with four hex digits; the possessive *+ never backtracks.
    s"""([^${disallow.mkString}\\p{Cntrl}\\\\]|\\\\[\\\\'${disallow.mkString}bfnrt]|\\\\u[a-fA-F0-9]{4})*+""".r

  }

  /**
   * The opening quote is matched inside the regex and removed by drop(1). Escapes stay as written,
   * undecoded.
   */
  def stringLit: Parser[String] = (("\"" + javaString(List('"')).regex).r ~ quote) ^^ { case inQuotes ~ _ => inQuotes.drop(1) }

  def quote = "\"".r

  def commentLine: Parser[String] = ("#".r ~ javaString) ^^ { case _ ~ comment => comment }

  /**
   * Comment texts are joined with single spaces, giving an empty string when there are none.
   */
  def ruleComment: Parser[String] = rep(commentLine) ^^ { comments => comments.mkString(" ") }

  def ruleSigName: Parser[String] = (rule ~ ruleName) ^^ { case _ ~ name => name }

  def friendlyName: Parser[String] = (`with` ~ label ~ stringLit) ^^ { case _ ~ _ ~ friendlyName => friendlyName }

  /**
   * A lone slash ends the match, while a doubled slash is consumed as a pair.
   */
  def regexString: Regex = """([^\p{Cntrl}/]|//)*+""".r

  // A doubled forward slash inside the literal stands for a single one
  def regexLit: Parser[String] = ((forwardSlash + regexString.regex).r ~ forwardSlash) ^^ {
    // For example, /a//b/ yields a/b.
    case r ~ _ => StringUtils.replace(r.drop(1), "//", "/")
  }

  def findAndReplace: Parser[FindAndReplace] = (find ~ regexLit ~ replace ~ `with` ~ stringLit) ^^ {
    case _ ~ findRegex ~ _ ~ _ ~ replacementRegex => FindAndReplace(findRegex, replacementRegex)
  }

  def findAndReplaces: Parser[List[FindAndReplace]] = rep1(findAndReplace)

  def option: Parser[ScriptOption] = (ruleName ~ openBrace ~ findAndReplaces ~ closeBrace) ^^ {
    case name ~ _ ~ fAndR ~ _ => ScriptOption(name, fAndR)
  }

  def options: Parser[List[ScriptOption]] = (has ~ alternatives ~ rep1sep(option, comma)) ^^ {
    case _ ~ _ ~ options => options
  }

  def appliesTo = (applies ~ to ~ rep1sep(ruleName, comma)) ^^ {
    // Each listed tag name is converted with Tag.fromFriendlyName.
    case _ ~ _ ~ tags => tags.map(Tag.fromFriendlyName)
  }

  def ruleScript: Parser[RegexTagRuleScript] = (ruleComment ~ ruleSigName ~ friendlyName ~ options ~ appliesTo) ^^ {
    case ruleComment ~ name ~ label ~ options ~ appliesTo =>
      RegexTagRuleScript(ruleComment, name, label, options, appliesTo.toSet)
  }

  def parse(string: String) = {
    parseAll(ruleScript, string)
  }
}
