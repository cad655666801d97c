/*
 * Binds the activity list to a comet actor named from the page parameters, with paging over the
 * activity stream's total size.
 */
package com.talvolor.bliss.ui.snippet

import net.liftweb.util.Helpers._
import com.talvolor.bliss.ui.model.ActivityStream

object Activity

class Activity extends PagedSnippet {

  override val elementName: String = "events"

  def list = {

     // Each pair becomes key%3Dvalue with commas between pairs, so the encoded '=' stays inside
     // the name parameter.
     val map = pageParametersMap + (PagedSnippet.START_AT -> startAt.toString)
     ".activity [data-lift]" #>  ("comet?type=ActivityStreamList&name="+map.map(pair=>pair._1+"%3D"+pair._2).mkString(","))

  }

  override def paged = new Paged {
    override def totalSize: Long = ActivityStream.totalSize
  }
}
