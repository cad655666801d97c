package com.talvolor.bliss.ui.util

object HttpHelpers {

  def parseQueryString(q:String) = q.split("&").map{
    nameValuePair => {
      // A pair without exactly one '=' and a non-empty value throws MatchError.
      val Array(key, value) = nameValuePair.split("=")
      key -> value
    }
  }.toMap

}
