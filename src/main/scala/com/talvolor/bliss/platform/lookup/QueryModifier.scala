package com.talvolor.bliss.platform.lookup

import com.talvolor.bliss.music.info.AlbumQuery

/**
 * Changes the album queries of the lookup service, e.g. to add the properties a policy needs.
 */
trait QueryModifier {
  def modify(query: AlbumQuery): AlbumQuery
}
