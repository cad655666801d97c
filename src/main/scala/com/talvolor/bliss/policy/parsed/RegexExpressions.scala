package com.talvolor.bliss.policy.parsed

import java.util.Locale
import java.util.regex.{Matcher, Pattern}

/**
  * The parts of a regex replacement, e.g. "$1\U$2\E": group references, literal text and case
  * changes (\U upper case, \L lower case, each up to \E).
  */
object RegexExpressions {

  /**
    * One piece of replacement text, written for a single match.
    */
  trait Part {
    def append(matcher: Matcher, out: StringBuilder): Unit
  }

  case class Literal(text: String) extends Part {
    override def append(matcher: Matcher, out: StringBuilder): Unit = out.append(text)
  }

  /**
    * A group that took no part in the match writes nothing.
    */
  case class GroupReference(group: Int) extends Part {
    override def append(matcher: Matcher, out: StringBuilder): Unit = Option(matcher.group(group)).foreach(out.append)
  }

  case class CaseChange(upper: Boolean, parts: List[Part]) extends Part {
    override def append(matcher: Matcher, out: StringBuilder): Unit = {
      val inner = new StringBuilder
      parts.foreach(_.append(matcher, inner))
      out.append(if (upper) inner.toString.toUpperCase(Locale.ROOT) else inner.toString.toLowerCase(Locale.ROOT))
    }
  }

  /**
    * A whole replacement: every match of the find pattern is replaced by the parts written for it.
    */
  case class SubstituteRegex(parts: List[Part]) {

    /**
      * Null input gives null.
      */
    def eval(find: Pattern, input: String): String = if (input == null) null else {
      val matcher = find.matcher(input)
      val out = new StringBuilder
      var last = 0
      while (matcher.find()) {
        out.append(input.substring(last, matcher.start()))
        parts.foreach(_.append(matcher, out))
        last = matcher.end()
      }
      out.append(input.substring(last)).toString
    }
  }
}
