package com.talvolor.bliss.policy.regexruleloader

import java.io.File

import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript
import com.talvolor.bliss.platform.model.PlatformUtils

import scala.collection.JavaConverters._

/**
  * Loads the regex rule scripts that the user keeps as `.regexrule` files in the
  * "regexrulescript" folder of the configuration directory.
  */
object RegexRuleLoaderFromFileScripts {

  val RuleFolder = new File(PlatformUtils.BLISS_CONF_DIR_ROOT, "regexrulescript")

  def load: java.util.Set[RegexRuleScript] = load(RuleFolder)

  def load(folder: File): java.util.Set[RegexRuleScript] =
    new FolderQueryForRegexRules(folder).load.map(script => script: RegexRuleScript).asJava
}
