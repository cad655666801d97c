package com.talvolor.bliss.policy.regexruleloader

import java.io.{File, FilenameFilter}

import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.DefaultRuleScript

import scala.io.Source

/**
  * Given a folder, loads all rules defined in files with extension `.regexrule`
  *
  * @param folder Folder to use as source for rules. If it exists, it must be a folder.
  */
class FolderQueryForRegexRules(folder: File) {
  // A missing folder is allowed here; load then returns an empty set.
  if (folder.exists() && !folder.isDirectory) {
    throw new IllegalArgumentException(s"$folder must be a folder")
  }

  def load: Set[DefaultRuleScript] = {
    // listFiles returns null when the folder is missing or unreadable, so Option maps that to an
    // empty set.
    Option(folder.listFiles(new FilenameFilter {
      override def accept(dir: File, name: String): Boolean = name.endsWith(".regexrule")
    })).map((files) => {
      files.map(file => {
        val source = Source.fromFile(file)
        val fileContents = try source.mkString finally source.close()
        new DefaultRuleScript(fileContents)
      }).toSet
    }).getOrElse(Set.empty)
  }
}
