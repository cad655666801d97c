package com.talvolor.bliss.music.policy.selector

/**
 * A rule parsed from a policy selector's text (see ParsedSelector), naming what a policy applies
 * to.
 */
trait SelectorRule
