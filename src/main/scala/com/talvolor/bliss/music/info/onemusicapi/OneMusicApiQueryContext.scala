/*
 * A query context type for OneMusicAPI lookups that adds nothing to XmlHttpQueryContext.
 */
package com.talvolor.bliss.music.info.onemusicapi

import com.talvolor.bliss.music.info._

class OneMusicApiQueryContext extends XmlHttpQueryContext
