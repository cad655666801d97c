/*
 * Marker type for the query contexts of the Wikipedia queries; it adds no members.
 */
package com.talvolor.bliss.music.info.wikipedia;

import com.talvolor.bliss.music.info.XmlHttpQueryContext;

public interface WikipediaQueryContext extends XmlHttpQueryContext {
}
