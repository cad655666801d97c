package com.talvolor.bliss.policy.parsed

import com.talvolor.bliss.policy.parsed.RegexExpressions._

import scala.util.parsing.combinator.RegexParsers

/**
  * Parses replacement text such as "$1\U$2\E\L$3\E": "$n" is group n, "\U" and "\L" upper or lower
  * case the text up to the next "\E" (or the end), and a backslash before any other character
  * writes that character.
  */
class SubstituteRegexParser extends RegexParsers {
  override val skipWhitespace = false

  def parseToExpression(replacement: String): SubstituteRegex =
    SubstituteRegex(parseAll(rep(part | "\\E" ^^^ Literal("")), replacement).get)

  def part: Parser[Part] = caseChange | group | escaped | literal

  def caseChange: Parser[Part] = ("\\U" | "\\L") ~ rep(part) <~ opt("\\E") ^^ {
    case change ~ parts => CaseChange(change == "\\U", parts)
  }

  def group: Parser[Part] = "$" ~> """\p{Nd}+""".r ^^ (number => GroupReference(number.toInt))

  def escaped: Parser[Part] = "\\" ~> """(?s)[^ULE]""".r ^^ Literal

  // A "$" that no digit follows, and a backslash that ends the text, are written as they are.
  def literal: Parser[Part] = """(?s)[^\\$]+|\$|\\\z""".r ^^ Literal
}
