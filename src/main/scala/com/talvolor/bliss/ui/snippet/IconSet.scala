/*
 * One mutable, process-wide relative path to the icon image directory.
 */
package com.talvolor.bliss.ui.snippet

object IconSet {
  var path: String = "images/icojoy/onebit/24x24"
}
