package com.talvolor.bliss.ui.lib

/**
 * One grid row, holding its cells as strings in order.
 */
case class SlickGridRow(cell: String*)
