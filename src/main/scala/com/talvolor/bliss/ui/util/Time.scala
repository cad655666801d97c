/*
 * Formats a Date as its HH:mm clock time when under a day old, otherwise as whole days elapsed,
 * such as "2 days ago".
 */
package com.talvolor.bliss.ui.util

import java.util.{Calendar, Date}
import java.text.SimpleDateFormat

object Time {

  def friendlyTimestamp(timestamp: Date): String = {
    val then = Calendar.getInstance
    then setTime timestamp
    val now = Calendar.getInstance

    val diffMillis = now.getTime.getTime - then.getTime.getTime

    (diffMillis / 1000) match {
      // A day is 86400 seconds; future timestamps give negative differences and also land here.
      case seconds if (seconds / 86400) < 1 => new SimpleDateFormat("HH:mm") format then.getTime
      case days => (days / 86400) + (if ((days / 86400) == 1) " day " else " days ") + "ago"
    }
  }
}
