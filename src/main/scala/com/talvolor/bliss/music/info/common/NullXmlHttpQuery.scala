/*
 * A query that reaches no service: inContext gives one for any context type, execute returns an
 * empty list, and withParams returns this same query, so parameters change nothing.
 */
package com.talvolor.bliss.music.info.common

import com.talvolor.bliss.music.info.{AlbumInfo, QueryParams, XmlHttpQuery, XmlHttpQueryContext}

object NullXmlHttpQuery {
  def inContext[C <: XmlHttpQueryContext](): NullXmlHttpQuery[C] = new NullXmlHttpQuery[C]
}

/**
 * Query that does nothing: it returns no albums and ignores its parameters.
 */
class NullXmlHttpQuery[C <: XmlHttpQueryContext] extends XmlHttpQuery[C, AlbumInfo] {

  override def execute(context: C): java.lang.Iterable[AlbumInfo] = java.util.Collections.emptyList[AlbumInfo]()

  override def withParams(params: QueryParams): XmlHttpQuery[C, AlbumInfo] = this

  /**
   * Has no HTTP method: any caller of getMethod gets UnsupportedOperationException.
   */
  override def getMethod() = throw new UnsupportedOperationException
}
