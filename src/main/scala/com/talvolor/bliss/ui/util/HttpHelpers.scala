package com.talvolor.bliss.ui.util

object HttpHelpers {

  def parseQueryString(q:String) = q.split("&").map{
    nameValuePair => {
      // A pair without '=' has an empty value; a value keeps any further '='.
      val Array(key, value) = nameValuePair.split("=", 2).padTo(2, "")
      key -> value
    }
  }.toMap

}
