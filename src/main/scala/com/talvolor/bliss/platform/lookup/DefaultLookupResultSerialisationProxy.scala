/*
 * Carries a lookup result's linked and other lists through Java serialisation, and on
 * deserialisation readResolve rebuilds a DefaultLookupResult from them.
 */
package com.talvolor.bliss.platform.lookup

import java.util

import com.talvolor.bliss.music.info.Info

/**
 * The two lists are stored as they are given and handed back to the DefaultLookupResult in the
 * same order.
 */
class DefaultLookupResultSerialisationProxy[R <: Info](
                                                        private[this] val linked: util.List[R],
                                                        private[this] val other: util.List[R]
                                                      ) extends Serializable {

  // Replaces the proxy with a full lookup result when deserialised
  private def readResolve: Object = new DefaultLookupResult(linked, other)
}
