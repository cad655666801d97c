/*
 * Lift snippets that let the user choose which tag columns a SlickGrid table shows, and that build
 * the column definitions for that grid. The shown set comes from the column cookie and falls back
 * to a default list when there is no cookie. Each checkbox toggle rewrites that cookie through an
 * ajax callback. The companion object keeps a per-session working copy of the tag index and
 * deletes its database files when the session shuts down. colDefFor produces the column JSON used
 * both in each checkbox's data attribute and in the initial grid script.
 */
package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.platform.storage.Tag
import net.liftweb.util.Helpers._
import net.liftweb.util.{BindHelpers, CssSel}
import xml.{Node, NodeSeq, Text}
import net.liftweb.http._
import net.liftweb.http.js.JE._
import net.liftweb.http.js.JsCmds._
import org.apache.commons.io.FileUtils
import com.talvolor.bliss.ui.model.{TagIndex, TagIndexFacade}
import net.liftweb.http.js._
import org.apache.commons.lang.{StringUtils, WordUtils}
import com.talvolor.bliss.platform.storage.model.CommonTags._
import com.talvolor.bliss.ui.util.CssSels._
import com.talvolor.mapdb.MapDbUtils
import collection.JavaConversions._
import net.liftweb.http.js.JsObj
import net.liftweb.http.js.JE.JsArray

object Tags {

  def shownTags: Seq[Tag] = TagColumnCookie.columns openOr defaultShownTags

  private val defaultShownTags = List(ARTIST, ALBUM_ARTIST, ALBUM_NAME, TRACK_NAME, TRACK_NUMBER)

  object tagIndexFacade extends SessionVar[TagIndexFacade](TagIndex.createWorkingCopy()) {
    override protected def __nameSalt = randomString(20)

    // Delete the working copy's database files when the session ends
    override protected def onShutdown(session: CleanUpParam) {
      MapDbUtils.getActualDbFiles(get.file).foreach(FileUtils forceDelete _)
    }
  }

  private val commonTags = List(ARTIST, ALBUM_ARTIST, ALBUM_NAME, TRACK_NAME, TRACK_NUMBER, DISC_NUMBER, YEAR, COMMENT, GENRE, Tag.valueOf("COMPOSER"), Tag.valueOf("CONDUCTOR"))

  def labelClass(tag: Tag) = {
    // Tags in commonTags get "abstractedTag"; any other tag, such as one read from a raw file tag,
    // gets "rawTag code".
    if (commonTags contains tag) "abstractedTag" else "rawTag code"
  }

}

class Tags extends BindHelpers {

  object Page extends RequestVar[String](CurrentReq.value.path.wholePath.mkString("/"))

  import Tags._

  def initWorkingCopy(html: NodeSeq): NodeSeq = {
    // The old copy's files are removed here because the session var is about to point at the new
    // copy, so onShutdown would only clean up the new one.
    if (tagIndexFacade.set_?) MapDbUtils.getActualDbFiles(tagIndexFacade.get.file).foreach(FileUtils deleteQuietly _)
    tagIndexFacade(TagIndex.createWorkingCopy())
    NodeSeq.Empty
  }

  /**
   * Computed once per request, so every snippet rendering in one request sees the same sorted tag
   * list.
   */
  object AllTags extends RequestVar[Seq[Tag]](tagIndexFacade.tagsSorted)

  private def tagWithIndex(tags: Seq[Tag], binder: Tag => NodeSeq): Seq[Node] = {
    tags.flatMap(binder).toSeq
  }

  /**
   * Turns underscores into spaces and title-cases the words, e.g. ALBUM_ARTIST becomes "Album
   * Artist".
   */
  private def friendlyName(tag: Tag): String = WordUtils.capitalizeFully(tag.name() replace("_", " "))

  /**
   * Binds the template once for each tag; the class and id attributes both use the tag name with
   * its whitespace removed.
   */
  def tags(html: NodeSeq): NodeSeq = tagWithIndex(AllTags, {
    tag =>
      bind("tag", html,
        AttrBindParam("class", Text(StringUtils.deleteWhitespace(tag.name)), "class"),
        AttrBindParam("id", Text(StringUtils.deleteWhitespace(tag.name)), "id"),
        "name" -> friendlyName(tag))
  })

  def availableTagCheckboxes(): CssSel = tagCheckboxes(AllTags)

  def commonTagCheckboxes(): CssSel = tagCheckboxes(AllTags.filter(commonTags.contains))

  def tagCheckboxes(tags: Iterable[Tag]) = {
    // Only the cookie changes; returning Noop means the ajax response sends no script back.
    def updateCookie(isSet: Boolean, tag: Tag): JsCmd = {
      if (isSet) {
        TagColumnCookie.addColumnShown(Page.is, tag)
      } else {
        TagColumnCookie.removeColumnShown(Page.is, tag)
      }
      Noop
    }

    "li" #> tags.map {
      tag =>
        "@lbl-tag [for]" #> tag.name &
        "@lbl-tag [class]" #> labelClass(tag) &
        "@tag-name" #> friendlyName(tag) &
          "@chk-tag [value]" #> tag.name &
          "@chk-tag [id]" #> tag.name &
          "@chk-tag [data-colDef]" #> colDefFor(tag).toJsCmd &
        checkbox("@chk-tag", shownTags contains tag, updateCookie(_, tag))
    }
  }

  def slickGridColumns(html: NodeSeq) = {
    Script(JsCrVar("slickGridCols", slickGridCols))
  }

  /**
   * Folder and File always come first, followed by the shown tags sorted by name.
   */
  private def slickGridCols = JsArray(
    List(
      JsObj(
        "id" -> "folder",
        "name" -> "Folder",
        "field" -> "Folder",
        "width" -> 80
      ),
      JsObj(
        "id" -> "file",
        "name" -> "File",
        "field" -> "File"
      )
    ) ++ shownTags.sortBy(_.name).zipWithIndex.map {
      case (tag, i) => colDefFor(tag)
    }
  )

  /**
   * These options are appended after the defaults in colDefFor, so TRACK_NUMBER gets width 50, and
   * its "name" "#" follows the friendly name in the pairs.
   */
  val tagSpecificColOptions: Map[Tag, List[(String, JsExp)]] = Map(
    TRACK_NUMBER -> List[(String, JsExp)]("width" -> 50, "name" -> "#"),
    DISC_NUMBER -> List[(String, JsExp)]("width" -> 70, "name" -> "Disc #")
  )

  private def colDefFor(tag: Tag): JsObj = {
    JsObj(List[(String, JsExp)](
      "id" -> tag.name,
      "name" -> friendlyName(tag),
      "field" -> tag.name(),
      "editor" -> JsVar("Slick.Editors.Text")
    ) ++ tagSpecificColOptions.get(tag).getOrElse(List.empty): _*)
  }
}
