package com.talvolor.bliss.ui.snippet

import net.liftweb.http.S
import com.talvolor.bliss.platform.storage.Tag
import net.liftweb.http.provider.HTTPCookie
import org.apache.commons.lang.StringUtils

object TagColumnCookie {
  private val COOKIE_NAME = "tagcols"
  private val SEPARATOR = "|"

  def columns = S.cookieValue(COOKIE_NAME)
    .map(v => StringUtils.split(v, SEPARATOR).toSeq)
    .map(_ map Tag.valueOf)

  private def updateCookie(path: String, operation: Set[Tag] => Iterable[Tag]) {
    // This starts from the currently shown set, which is the defaults when no cookie exists, so
    // the first toggle also saves the defaults. The cookie is on the root path: the toggles' ajax
    // requests, which read it back, are not under the page's path.
    S.addCookie(HTTPCookie(COOKIE_NAME, operation(Tags.shownTags.toSet).mkString(SEPARATOR)).setPath("/"))
  }

  def addColumnShown(path: String, tag: Tag) {
    updateCookie(path, _ + tag)
  }

  def removeColumnShown(path: String, tag: Tag) {
    updateCookie(path, _ - tag)
  }
}
