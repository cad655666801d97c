package com.talvolor.bliss.platform.lookup

import com.talvolor.bliss.music.info.AlbumQuery

/**
 * Leaves the query as it is.
 */
object IdentityQueryModifier extends QueryModifier {
  override def modify(query: AlbumQuery): AlbumQuery = query
}
