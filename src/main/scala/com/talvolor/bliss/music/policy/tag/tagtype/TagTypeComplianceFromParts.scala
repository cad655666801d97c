/*
 * Pairs an album with its tag-type assessment parts, a title and a creation time, and hands them
 * to DefaultComplianceFromParts as varargs. For Java serialisation, writeReplace swaps the object
 * for a proxy, and the proxy's readResolve builds a fresh TagTypeComplianceFromParts when it is
 * read back.
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.{ComplianceAssessmentPart, DefaultComplianceFromParts}
import scala.collection.JavaConversions._

/**
 * @see DefaultComplianceFromParts
 */
case class TagTypeComplianceFromParts(album: Album,
	parts: Iterable[ComplianceAssessmentPart], title: String, created: Long)
	extends DefaultComplianceFromParts[ComplianceAssessmentPart](created, title, album,
		parts.toSeq: _*) {
	
	/**
	 * Sets the title to "Tag types" and the creation time to the current wall-clock time.
	 */
	def this(album: Album, parts: Seq[ComplianceAssessmentPart]) {
		this(album, parts, "Tag types", System.currentTimeMillis)
	}
	
	// Serialised through a proxy, rebuilt again in its readResolve
	private def writeReplace: Object =
		// getParts yields a Java collection, so it is wrapped as a Scala iterable here, and the
		// proxy converts it back for its parent.
		new TagTypeComplianceFromPartsSerialisationProxy(getTimestamp.getTime,
			collectionAsScalaIterable(getParts), getTitle, getAlbum)
}

class TagTypeComplianceFromPartsSerialisationProxy(timestamp: Long, parts: Iterable[ComplianceAssessmentPart], title: String, album: Album)
	extends DefaultComplianceFromParts.DefaultComplianceFromPartsSerialisationProxy(timestamp, asJavaCollection(parts), title, album) {
	/**
	 * Takes the time from the inherited created member, not from the timestamp parameter.
	 */
	private def readResolve: Object = new TagTypeComplianceFromParts(album, parts, title, created)
}
