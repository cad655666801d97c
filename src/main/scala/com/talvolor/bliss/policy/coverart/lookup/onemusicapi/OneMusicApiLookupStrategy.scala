/*
 * Declares a OneMusicAPI-backed cover art lookup strategy as an OSGi component, giving its name,
 * its order and a new information source on each call.
 */
package com.talvolor.bliss.policy.coverart.lookup.onemusicapi

import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy
import com.talvolor.bliss.music.info.onemusicapi.OneMusicApiInformationSource
import com.talvolor.bliss.policy.coverart.lookup.common.MusicInfoLookupStrategy
import aQute.bnd.annotation.component.{Component}

/**
 * Published as a WebCoverArtLookupStrategy and flagged as both root and primary through its
 * service properties.
 */
@Component(properties = Array[String]("rootLookupStrategy:Boolean=true", "primaryLookupStrategy:Boolean=true"), provide = Array(classOf[WebCoverArtLookupStrategy]))
class OneMusicApiLookupStrategy extends MusicInfoLookupStrategy with WebCoverArtLookupStrategy {
	override def getName(): String = "OneMusicAPI"

  override def createInformationSource(): OneMusicApiInformationSource = new OneMusicApiInformationSource

	/**
	 * The order works out to 20.
	 */
	override def getOrder(): Byte = (15 + 5).toByte
}
