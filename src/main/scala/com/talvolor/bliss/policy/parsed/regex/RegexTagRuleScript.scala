package com.talvolor.bliss.policy.parsed.regex

import com.talvolor.bliss.platform.storage.Tag

/**
  * A parsed regex rule script: its alternatives of find and replace pairs, and the tags it may
  * correct.
  */
case class RegexTagRuleScript(ruleComment: String,
                              ruleName: String,
                              friendlyName: String,
                              options: List[ScriptOption],
                              appliesTo: Set[Tag]) {

  /**
    * The alternatives with the given name.
    */
  def findRegexesFor(optionName: String): List[ScriptOption] = options.filter(_.name == optionName)
}

object RegexTagRuleScript {

  /**
    * Parses script text, throwing IllegalArgumentException with the parser's message when it
    * doesn't parse.
    */
  def parse(code: String): RegexTagRuleScript = RegexTagRuleScriptParser.parse(code) match {
    case RegexTagRuleScriptParser.Success(script, _) => script
    case failure: RegexTagRuleScriptParser.NoSuccess => throw new IllegalArgumentException("Couldn't parse regex rule script: " + failure.msg + " at " + failure.next.pos)
  }
}

/**
  * A named alternative of a rule script, e.g. "british" or "american" spellings.
  */
case class ScriptOption(name: String, findAndReplacePairs: List[FindAndReplace])

case class FindAndReplace(find: String, replace: String)
