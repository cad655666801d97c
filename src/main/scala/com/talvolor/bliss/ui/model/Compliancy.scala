/*
 * Gives UI code one entry point to the MusicModel singleton for counts, paged album compliancy
 * queries, live-update registration and searches inside compliance trees. The getFirst overloads
 * that take a RangeListener register it on the model's live-update source for an index window and
 * return the current slice; the listener stays registered until removeMusicModelRangeListener is
 * called with it. The sortedCompliancy overloads only forward to the matching getFirst. The find
 * helpers walk AggregatedCompliance children depth-first and stop at the first match.
 */
package com.talvolor.bliss.ui.model

import collection.JavaConversions._
import java.util.List
import com.talvolor.util.RangeListener
import com.talvolor.bliss.model.{Artist, Album}
import net.liftweb.common.{Empty, Full, Box}
import java.util
import com.talvolor.bliss.platform.storage.Tag
import com.talvolor.bliss.music.conceptual.model._
import com.talvolor.bliss.music.policy.coverartpolicy.AlbumCoverArtCompliance
import com.talvolor.bliss.music.policy.tagsync.TagCompliance
import com.talvolor.bliss.ui.util.NotNull
import com.talvolor.bliss.music.policy.{NullResponseBroker, Response}
import com.talvolor.bliss.music.conceptual.model.ComplianceUtils._

object Compliancy {

	/**
	 * Pairs an assessment id with a state. The size, getFirst and sortedCompliancy overloads
	 * unpack it into separate arguments, passing state before capId.
	 */
	case class CompliancePartComplianceState(capId: ComplianceAssessmentIdentification, state: ComplianceState)

	def musicModelSize: Int = MusicModel.size
	def pendingProgressSize: Int = musicModel.pendingSize()
	
	def size(regex: String): Long = musicModel.size(regex)

	def size(compState: ComplianceState): Long = musicModel.size(compState)

	def size(compPartState: CompliancePartComplianceState): Long = musicModel.size(compPartState.state, compPartState.capId)

	def size(regex: String, compPartState: CompliancePartComplianceState): Long = musicModel.size(regex, compPartState.state, compPartState.capId)

	def size(artist: Artist): Int = musicModel.artistsAlbumSize(artist)

	/**
	 * Registers the listener for the window startIndex..endIndex and returns that window's current
	 * rows. Keep the same listener instance so it can later be passed to
	 * removeMusicModelRangeListener.
	 */
	def getFirst(listener: RangeListener[Compliancy[Album]], startIndex: Int, endIndex: Int): Seq[Compliancy[Album]] =
		musicModel.getLiveUpdates.addListener(listener, startIndex, endIndex)

	def getFirst(listener: RangeListener[Compliancy[Album]], compPartState: CompliancePartComplianceState, startIndex: Int, endIndex: Int): Seq[Compliancy[Album]] =
		musicModel.getLiveUpdates.addAlbumsCompliancyListener(listener, compPartState.state, compPartState.capId, startIndex, endIndex)

	/**
	 * Unlike the listener overloads, this is a one-shot read: nothing is registered, so later
	 * model changes are not pushed to the caller.
	 */
	def getFirst(filter: ComplianceState, startIndex: Int, endIndex: Int): Seq[Compliancy[Album]] =
		musicModel.getAlbumsCompliancy(filter, startIndex, endIndex)

	/**
	 * The starting strings are converted to an array because the live-update call takes an array
	 * rather than a Seq.
	 */
	def getFirst(listener: RangeListener[Compliancy[Album]], startChars: Seq[String], startIndex: Int, endIndex: Int): Seq[Compliancy[Album]] =
		musicModel.getLiveUpdates.addAlbumsCompliancyListener(listener, startChars.toArray, startIndex, endIndex)

	def getFirst(listener: RangeListener[Compliancy[Album]], compPartState: CompliancePartComplianceState, startChars: Seq[String], startIndex: Int, endIndex: Int): Seq[Compliancy[Album]] =
		musicModel.getLiveUpdates.addAlbumsCompliancyListener(listener,
			compPartState.state, compPartState.capId, startChars.toArray, startIndex, endIndex)

	def getFirst(listener: RangeListener[Compliancy[Album]], artist: Artist, startIndex: Int, endIndex: Int): Seq[Compliancy[Album]] =
		musicModel.getLiveUpdates.addAlbumsCompliancyListener(listener, artist, startIndex, endIndex)

	/**
	 * Also a one-shot read, using the model's date-descending query instead of the default order.
	 */
	def getOrderedByTimestamp(filter: ComplianceState, startIndex: Int, endIndex: Int): Seq[Compliancy[Album]] =
			musicModel.getAlbumsCompliancyByDateDesc(filter, startIndex, endIndex)

	def removeMusicModelRangeListener(listener: RangeListener[Compliancy[Album]]) {
		musicModel.getLiveUpdates.removeListener(listener)
	}

	/**
	 * Defined as a def, so each call fetches MusicModel.musicModel again rather than keeping a
	 * copy in this object.
	 */
	def musicModel: MusicModel = {
		MusicModel.musicModel
	}

	/**
	 * Keeps only entries whose compliance state equals UNKNOWN, which is the same test as the
	 * unknown predicate below.
	 */
	def unknownFilter(toFilter: Seq[Compliancy[Album]]): Seq[Compliancy[Album]] = {
		toFilter.filter(_.getCompliance.getState.equals(ComplianceState.UNKNOWN))
	}

	def byArtistNameAndAlbumName(artistName: String, albumName: String): Box[Album] = {
		// Resolves an id from the two names, then the compliancy for that id. A null compliancy
		// becomes Empty through NotNull; otherwise the result is Full of the album element.
		val compliancy: Compliancy[Album] = musicModel.getCompliancy(musicModel.getIdForArtistAlbum(artistName, albumName))
		NotNull(compliancy).map(comp => Full(comp.getElement)).openOr(Empty)
	}

	def sortedCompliancy(listener: RangeListener[Compliancy[Album]], from: Int, until: Int): Seq[Compliancy[Album]] = {
		getFirst(listener, from, until)
	}

	def sortedCompliancy(listener: RangeListener[Compliancy[Album]], artist: Artist, from: Int, until: Int): Seq[Compliancy[Album]] = {
		getFirst(listener, artist, from, until)
	}

	def sortedCompliancy(listener: RangeListener[Compliancy[Album]], startChars: Seq[String], from: Int, until: Int): Seq[Compliancy[Album]] = {
		getFirst(listener, startChars, from, until)
	}

	def sortedCompliancy(listener: RangeListener[Compliancy[Album]], compPartState: CompliancePartComplianceState, from: Int, until: Int): Seq[Compliancy[Album]] = {
		getFirst(listener, compPartState, from, until)
	}

	def sortedCompliancy(listener: RangeListener[Compliancy[Album]], compPartState: CompliancePartComplianceState, startChars: Seq[String], from: Int, until: Int): Seq[Compliancy[Album]] = {
		getFirst(listener, compPartState, startChars, from, until)
	}

	def filter(seq: Seq[Compliancy[Album]], clientFilter: (Compliancy[Album]) => Boolean): Seq[Compliancy[Album]] = {
		seq.filter(clientFilter(_))
	}

	/**
	 * String.matches must match the whole album name. For example, "A.*" matches "Abbey Road" but
	 * "A" does not. Empty accepts every album.
	 */
	def albumStartsWith(compliancy: Compliancy[Album], regex: Box[String]): Boolean = regex match {
		case Full(chosenPage) => compliancy.getElement.getName.matches(chosenPage)
		case Empty => true
	}

	def all(): List[Compliancy[Album]] = {
		musicModel.getAlbumsCompliancy
	}

	def allOfCompliance(state: ComplianceState): List[Compliancy[Album]] = {
		musicModel.getAlbumsCompliancy(state)
	}

	/**
	 * The progress predicates test getProgress and the state predicates test getState, so one
	 * compliance can be both completed and noncompliant.
	 */
	def inProgress(compliance: Compliance[_ <: ComplianceAssessmentPart]) = compliance.getProgress.equals(ComplianceProgress.PENDING)

	def completed(compliance: Compliance[_ <: ComplianceAssessmentPart]) = compliance.getProgress.equals(ComplianceProgress.COMPLETED)

	def compliant(compliance: Compliance[_ <: ComplianceAssessmentPart]) = compliance.getState.equals(ComplianceState.COMPLIANT)

	def uncompliant(compliance: Compliance[_ <: ComplianceAssessmentPart]) = compliance.getState.equals(ComplianceState.NONCOMPLIANT)

	def unknown(compliance: Compliance[_ <: ComplianceAssessmentPart]) = compliance.getState.equals(ComplianceState.UNKNOWN)

	/**
	 * Collects every response with the null broker and returns the first whose descriptor equals
	 * the aggregated file path name, or None if none matches.
	 */
	def findFileResponse(compliance: Compliance[_ <: ComplianceAssessmentPart]): Option[Response] = {
		//AggregatedFilePathResponse
		allResponses(compliance, NullResponseBroker.INSTANCE).find(r => r.getDescriptor().equals("AggregatedFilePathResponse"))
	}

	def parts(compliance: Compliance[_ <: ComplianceAssessmentPart]): java.util.Collection[_ <: ComplianceAssessmentPart] = compliance.getParts()

	/**
	 * The filter keeps the compliance only when some part is named "Size", so the later get always
	 * finds a part. The first such part is returned.
	 */
	def findSizeAssessmentPart(compliancy: Compliancy[Album]): Option[ComplianceAssessmentPart] = {
		 NotNull(compliancy.getCompliance).filter(compliance => {
			parts(compliance).exists(part => part.getName.equals("Size"))
		}).map(compliance => {
			parts(compliance).find(part => part.getName.equals("Size")).get
		}).orElse(Empty)
	}

	def findAlbumCoverArtCompliance(root: Compliance[_ <: ComplianceAssessmentPart]): Option[AlbumCoverArtCompliance] = {
		findCompliance(root, classOf[AlbumCoverArtCompliance])
	}

	/**
	 * Cases are tried in order, so a node that is already an instance of clazz is returned before
	 * its children are searched. This means an AggregatedCompliance asked for its own type returns
	 * itself. Children are streamed lazily, so the search is depth-first in child order and stops
	 * at the first hit. A non-matching leaf yields None.
	 */
	def findCompliance[C](root: Compliance[_ <: ComplianceAssessmentPart], clazz: Class[C]): Option[C] = {
		root match {
			case comp if clazz.isAssignableFrom(comp.getClass) => {
				Some(clazz.cast(comp))
			}
			case root: AggregatedCompliance => {
				root.getChildren.toStream.flatMap(comp => findCompliance(comp, clazz)).headOption
			}
			case _ => None
		}
	}

	def findTagCompliance(comp: Compliance[_ <: ComplianceAssessmentPart]): Option[TagCompliance] = {
		findCompliance(comp, classOf[TagCompliance])
	}

	/**
	 * Finds the TagCompliance, then among its parts for the tag prefers the first NONCOMPLIANT
	 * one; otherwise it takes the first part of any state. For example, parts [COMPLIANT,
	 * NONCOMPLIANT, NONCOMPLIANT] yield the second part. The result is None when there is no
	 * TagCompliance or no part for the tag.
	 */
	def findTagCompliancePartFavourUncompliant(comp: Compliance[_ <: ComplianceAssessmentPart], tag: Tag): Option[ComplianceAssessmentPart] = {
		def tagCompParts(tagComp: TagCompliance): Option[ComplianceAssessmentPart] = {
			val parts: util.Collection[_ <: ComplianceAssessmentPart] = tagComp.findAssessmentParts(tag)
			val unCompParts = parts.filter(part => part.getState.equals(ComplianceState.NONCOMPLIANT))
			if (unCompParts.isEmpty) {
				parts.headOption
			} else {
				Full(unCompParts.head)
			}
		}

		val tagComp: Option[TagCompliance] = findCompliance(comp, classOf[TagCompliance])
		// getOrElse(None) flattens the nested Option produced by mapping to an Option.
		tagComp.map(tc => tagCompParts(tc)).getOrElse(None)
	}

	/**
	 * Paged the same way as the album queries, with from..until passed straight to the model.
	 */
	def artists(from: Int, until: Int) = musicModel.getArtistsCompliancy(from, until)

	def artistsSize = musicModel.artistsSize()

	/**
	 * Adapts the Scala function into a MusicModelCompliancyListener tied to compId. No handle is
	 * returned, so this method offers no way to unregister it.
	 */
	def whenCompliancyUpdated(compId: Long, listener: Compliancy[Album] => Unit) {
		musicModel.getLiveUpdates.addCompliancyListener(new MusicModelCompliancyListener() {
			def compliancyUpdated(newComp: Compliancy[Album]) {
				listener(newComp)
			}
		}, compId)
	}
}
