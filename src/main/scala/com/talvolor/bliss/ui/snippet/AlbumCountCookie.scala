/*
 * Reads and builds the count cookie for an element type, named by appending -count to the type,
 * e.g. albums-count.
 */
package com.talvolor.bliss.ui.snippet

import net.liftweb.util.Helpers._
import net.liftweb.http.S
import net.liftweb.http.provider.HTTPCookie
import net.liftweb.common.Box

object AlbumCountCookie {

    def lookup(elementType:String): Box[String] = S.cookieValue(elementType+"-count")
    def create(elementType:String,newCount:String):HTTPCookie = HTTPCookie(elementType+"-count",newCount)
}
