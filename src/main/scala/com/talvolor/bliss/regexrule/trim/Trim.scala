/*
 * Offers a DefaultRuleScript whose rules are the trim.regexrule text.
 */
package com.talvolor.bliss.regexrule.trim

import aQute.bnd.annotation.component.Component
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.{DefaultRuleScript,RegexRuleScript}

import RuleLoader._

/**
 * Registered under RegexRuleScript, and each new instance reads the script text again when it is
 * constructed.
 */
@Component(provide=Array(classOf[RegexRuleScript]))
class Trim extends DefaultRuleScript(loadScript)
