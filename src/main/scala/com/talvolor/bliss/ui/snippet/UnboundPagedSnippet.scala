/*
 * Stubs out PagedSnippet's paging hooks with an empty position text, every page reported as not
 * last, a zero total size, and no first or last buttons.
 */
package com.talvolor.bliss.ui.snippet

import net.liftweb.util.CssSel
import net.liftweb.util.Helpers._

/**
 * Simple paged snippet, which doesn't support paging
 */
trait UnboundPagedSnippet extends PagedSnippet {
  override def describePosition = ""

  override def isNotLastPage(page: Int): Boolean = true

  override def paged: Paged = new Paged {
    override def totalSize: Long = 0
  }

  /**
   * Binding an empty Option removes the matched first-page button from the output; the last-page
   * button below works the same way.
   */
  override def firstPageButton: CssSel = ".pagination-first" #> (None: Option[String])

  override def lastPageButton: CssSel = ".pagination-last" #> (None: Option[String])
}
