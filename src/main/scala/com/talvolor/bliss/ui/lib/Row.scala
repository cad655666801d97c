/*
 * Holds one table row's cells as a variable-length sequence of strings.
 */
package com.talvolor.bliss.ui.lib

case class Row(cell: String*)
