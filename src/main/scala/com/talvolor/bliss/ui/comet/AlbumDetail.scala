package com.talvolor.bliss.ui.comet

import net.liftweb._
import http.js.JsCmd
import org.apache.commons.lang.StringUtils
import net.liftweb.util._
import common._
import Helpers._
import com.talvolor.bliss.platform.storage.Tag
import com.talvolor.bliss.platform.storage.model.CommonTags
import scala.xml.NodeSeq
import xml.{Text, Elem}
import http._
import js.JsCmds._
import com.talvolor.bliss.music.conceptual.model._
import com.talvolor.bliss.ui.snippet._
import CompliancyDetail.largeIcons
import com.talvolor.bliss.model.AlbumMapper.AlbumUpdate
import com.talvolor.bliss.model.{Artists, Execution, Album}
import collection.immutable.List
import com.talvolor.bliss.platform.storage.StorageNodeStoreException
import java.util.Collection
import com.talvolor.bliss.music.policy.tag.tagtype.TagTypeComplianceFromParts
import com.talvolor.bliss.music.policy.MusicPolicyName
import collection.JavaConversions._
import scala.actors.Future
import com.talvolor.bliss.ui.model.{ActivityStream, Configuration, MusicModel}
import com.talvolor.bliss.music.policy.fileorg.FileOrgPolicy
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy
import com.talvolor.bliss.client.MusicPolicyConfiguration
import com.talvolor.bliss.music.policy.tagsync.model.TagSyncPolicyName
import com.talvolor.bliss.platform.activity.model.{Activities, ActivityBuilders, ActivityDaos, NullAlbumActivity}
import com.talvolor.bliss.ui.util.{AutoComplete, HttpHelpers, NotNull, SHtml2}

class AlbumDetail extends CometActor with CometListener {
   lazy val compId = name.map( nameString => nameString.substring( 0, nameString.indexOf( "?" ) ).toLong ).openOr( -1L )

  object Compliancy extends TransientRequestVar[Option[Compliancy[Album]]](name.map((nameString) => MusicModel.getCompliancy( compId )).open_!)

  override def lifespan = Full(10 seconds)


  lazy val albumListFilter: AlbumDetail.AlbumListFilter = name.map {
    nameString =>
      val filterParams = HttpHelpers.parseQueryString(nameString.substring(nameString.indexOf("?") + 1))
      AlbumDetail.AlbumListFilterCaseClass(filterParams(PagedSnippet.START_AT),
        filterParams(PagedSnippet.PARAM_PAGE),
        filterParams(CompliancyRender.ALBUMS_COUNT),
        filterParams( AlbumOverview.PARAM_COMPLIANCE_STATE ))
  }.openOr( AlbumDetail.sessionBasedAlbumListFilter )

  lazy val registerWith = name.map( nameString => new CompliancyListener( compId ) ).open_!

  override def defaultPrefix = Full( "album" )

  override def localShutdown() {
    registerWith.shutdown
    super[CometListener].localShutdown()
  }

  def render =
  if ( albumListFilter == null ) {
    NodeSeq.Empty
  } else {
    def renderer: ComplianceAssessmentPartRender = {
      Compliancy.is.map(
        comp =>
          com.talvolor.bliss.ui.model.Compliancy.findSizeAssessmentPart(comp).map(
            new ComplianceAssessmentPartRenderImpl(comp, _)
          ).getOrElse( new EmptyComplianceAssessmentPartRender )
      ).getOrElse(  new EmptyComplianceAssessmentPartRender )
    }

    def rendererDescription: scala.xml.Node = {
      Compliancy.is.map{
        comp =>
          <span>{ renderer.description }</span>
      }.getOrElse(Text("Compliancy record not found"))
    }

    def complianceDetail(comp: Compliancy[Album], internalHtml: NodeSeq): NodeSeq = {
      NotNull(comp.getCompliance.asInstanceOf[ComplianceAssessment].getDetail).map {
        detailString =>
          if (detailString == "") {
            Text("")
          } else {
            bind("album", internalHtml,
              "complianceIcon" -> CompliancyDetail.complianceIcon(CompliancyDetail.smallIcons, comp.getCompliance),
              "detail" -> Text(detailString))
          }
      }.getOrElse(Text(""))
    }

    def complianceErrors(comp: Compliancy[Album], internalHtml: NodeSeq): NodeSeq = {
      if (comp.getCompliance.getErrors.isEmpty)
        Text("")
      else {
        comp.getCompliance.getErrors.flatMap(error =>
          bind("album", internalHtml,
            "compliancyErrorSummary" -> error.getSummary,
            "compliancyErrorDetail" -> error.getDetail)).toSeq
      }
    }

    def ifPending(comp: Compliancy[Album], then: Compliancy[Album] => NodeSeq, elseThen: Compliancy[Album] => NodeSeq): NodeSeq =  if (comp.getCompliance.asInstanceOf[ComplianceAssessment].getProgress.equals(ComplianceProgress.PENDING)) {
      then(comp)
    } else {
      elseThen(comp)
    }

    def showRescanIfNotPending(comp: Compliancy[Album]): NodeSeq = {
      ifPending( comp, comp => NodeSeq.Empty, comp => Buttons.button(() => Unit, new RescanResponse(() => Compliancy.is ), () => Unit))
    }

    def displayForm(html: NodeSeq, comp: Compliancy[Album]): NodeSeq = {
      bind("album",html,
        "title" -> ((node: NodeSeq) => albumName(comp) ),
        "artist" -> artistName(comp),
        "complianceDetail" -> (complianceDetail(comp, _: NodeSeq)),
        "year" -> albumYear(comp)(),
        "yearCompliance" -> (albumYearCompliance(_: NodeSeq, comp)()),
        "genre" -> albumGenre(comp)(),
        "genreCompliance" -> (albumGenreCompliance(_: NodeSeq, comp)()),
        "otherTagCompliance" -> (otherTagsCompliance(_: NodeSeq, comp)()),
        "coverArt" -> Compliancy.is.map ( new ThumbnailRenderer(_).render).getOrElse( Text("") ),
        "coverArtAssessmentIcon" -> renderer.icon,
        "coverArtAssessmentDescription" -> rendererDescription,
        "rescan" -> showRescanIfNotPending(comp),
        "complianceErrors" -> (complianceErrors(comp, _: NodeSeq) ))
    }

    def editForm(html: NodeSeq, comp: Compliancy[Album]): NodeSeq = {

      bind("album",html,
        "title" -> ((node: NodeSeq) => albumNameEdit(comp) ),
        "artist" -> artistNameEdit(comp),
        "complianceDetail" -> (complianceDetail(comp, _: NodeSeq)),
        "year" -> albumYearEdit(comp)(),
        "yearCompliance" -> (albumYearCompliance(_: NodeSeq, comp)()),
        "genre" -> albumGenreEdit(comp)(),
        "genreCompliance" -> (albumGenreCompliance(_: NodeSeq, comp)()),
        "otherTagCompliance" -> (otherTagsCompliance(_: NodeSeq, comp)()),
        "coverArt" -> Compliancy.is.map ( new ThumbnailRenderer(_).render).getOrElse( Text("") ),
        "coverArtAssessmentIcon" -> renderer.icon,
        "coverArtAssessmentDescription" -> rendererDescription,
        "rescan" -> showRescanIfNotPending(comp),
        "complianceErrors" -> (complianceErrors(comp, _: NodeSeq) ))
    }

    def submit() = {
      runUpdates()
      Noop
    }

    Compliancy.is.map( comp => bind(
      "name" -> comp.getElement.getName,
      "editableForm" -> ( (node: NodeSeq) => ifPending( comp, displayForm( node, _ ),
        comp => SHtml2.ajaxEditable( displayForm( node, comp ), editForm( node, comp ), Noop, () => submit(), "Edit", "Save", "Cancel" ) ) ),
      "contentGroups" -> ( (node: NodeSeq) => contentGroups( node ) ) ) ).getOrElse( Text("Compliancy not found") ): NodeSeq
  }

  private def label(title: String, contents: NodeSeq, attrs: (String, String)*): Elem = {
    attrs.foldLeft(<span id={nextFuncName +"_albumName"} title={title} >{contents}</span>)( _ % _ )
  }

  private def edit(initialVal: String, func: String => JsCmd, attrs: (String, String)*): Elem = {
    attrs.foldLeft( SHtml.text( initialVal, S.callOnce( func ), "class" -> "ajax-text-label editable" ) )( _ % _ )
  }


  private def albumName(comp: Compliancy[Album]): NodeSeq = label(  "Album name", Text(comp.getElement.getName) )

  private def albumNameEdit(comp: Compliancy[Album]): NodeSeq = {
    edit(comp.getElement().getName, updateAlbumName(_), "class" -> "ajax-text-label editable nolabel")
  }

  private def artistName(comp: Compliancy[Album]): NodeSeq = {
    label( "Artist name", Text(NotNull(Artists.artistIterableName(comp.getElement.getArtists)).getOrElse(AlbumDetail.UNKNOWN_ARTIST)) )
  }

  private def artistNameEdit(comp: Compliancy[Album]): Elem = {
    edit(NotNull(Artists.artistIterableName(comp.getElement.getArtists)).getOrElse(AlbumDetail.UNKNOWN_ARTIST), updateArtistName(_), "class" -> "ajax-text-label editable nolabel")
  }


  def albumYear(comp: Compliancy[Album])(): Elem = {
    label( "Year", Text( renderTagCollection( comp.getElement.getYear ) ) )
  }

  def albumYearEdit(comp: Compliancy[Album])() = edit( comp.getElement.getYear.mkString(","), updateYear(_) )

  def albumGenre(comp: Compliancy[Album])(): Elem = {
    label( "Genre", Text( renderTagCollection( comp.getElement.getGenre ) ) )
  }

  def albumGenreEdit(comp: Compliancy[Album])(): Elem = {
    val progressId = "genreProgress"
    val label = comp.getElement.getGenre.mkString(",")

    def onlyContains(s: String, s1: String): Boolean = {
      StringUtils.containsIgnoreCase(s, s1)
    }

    // Allowed genres containing the typed text, sorted case-insensitively
    def buildQuery(current: String, limit: Int): Seq[String] = {
      Configuration().allowableGenres.
        filter(onlyContains(_, current)).
        sortWith(_.compareToIgnoreCase(_) < 0).
        take(limit)
    }

    if (Configuration().allowableGenreEnabled) {
      AutoComplete( label, buildQuery _, S.callOnce( updateGenre(_) ),
        "class" -> "ajax-text-label editable" )

    } else {
      edit(label, updateGenre(_) )
    }
  }

  def albumYearCompliance(html: NodeSeq, comp: Compliancy[Album])() = allComplianceForTag(html, comp, CommonTags.YEAR)

  def albumGenreCompliance(html: NodeSeq,  comp: Compliancy[Album])() = allComplianceForTag(html, comp, CommonTags.GENRE)

  private def reevaluate = if ( Compliancy.isDefined ) {
    Compliancy.foreach( comp => {
      MusicModel.reevaluate(comp.getElement)
    })
  } else {
    partialUpdate(Alert("Couldn't lookup " + compId))
  }

  def otherTagsCompliance( html: NodeSeq, comp: Compliancy[Album] )() : NodeSeq = {
    def isAlreadyHandled(tag: Tag): Boolean = (tag.equals(CommonTags.YEAR) || tag.equals(CommonTags.GENRE))

    ( for (
      tagCompliance <- com.talvolor.bliss.ui.model.Compliancy.findTagCompliance(comp.getCompliance())
    ) yield {
    val a: Array[Tag] = tagCompliance.getTags.filterNot( isAlreadyHandled( _ ))
    a.flatMap( onlyUncompliantForTag( html, comp, _ )).toSeq
    }).getOrElse( NodeSeq.Empty ) ++
      ( for (
      tagTypeCompliance <- com.talvolor.bliss.ui.model.Compliancy.findCompliance(comp.getCompliance(), classOf[TagTypeComplianceFromParts] )
    ) yield {
      CompliancyDetail.renderComplianceAssessmentPartsUnlinked(html, comp, tagTypeCompliance.getParts.toSeq, reevalAndMaybeRedirect(_: Execution))
        }).getOrElse( NodeSeq.Empty )
  }

  private def allComplianceForTag(html: NodeSeq, comp: Compliancy[Album], tag: Tag): Elem = {
    def renderAll( tagCompAssPart: ComplianceAssessmentPart, seq : NodeSeq, compliancy : Compliancy[Album] ) =  CompliancyDetail.renderComplianceAssessmentPartsUnlinked( seq, compliancy, List( tagCompAssPart ), reevalAndMaybeRedirect(_: Execution ) )

    <div>
      {complianceForTag(html, comp, tag, renderAll(_, html, comp) )}
    </div>
  }

  private def complianceForTag(html: NodeSeq, comp: Compliancy[Album], tag: Tag, renderTagComplianceAssessmentPart : (ComplianceAssessmentPart => NodeSeq)): NodeSeq = {
    val progress: ComplianceProgress = comp.getCompliance().asInstanceOf[ComplianceAssessment].getProgress
    if ( progress == ComplianceProgress.PENDING) {
      CompliancyDetail.complianceIcon( CompliancyDetail.largeIcons, comp.getCompliance() )
    } else {
      com.talvolor.bliss.ui.model.Compliancy.findTagCompliancePartFavourUncompliant( comp.getCompliance, tag).map(
        renderTagComplianceAssessmentPart).getOrElse(NodeSeq.Empty)
    }
  }

  private def onlyUncompliantForTag(html: NodeSeq, comp: Compliancy[Album], tag: Tag): NodeSeq = {
    def onlyUncompliant(tagCompAssPart: ComplianceAssessmentPart, seq : NodeSeq, compliancy : Compliancy[Album]) : NodeSeq = {
       if ( tagCompAssPart.asInstanceOf[ComplianceAssessment].getState() == ComplianceState.NONCOMPLIANT ) {
        CompliancyDetail.renderComplianceAssessmentPartsUnlinked( seq, compliancy, List( tagCompAssPart ), reevalAndMaybeRedirect(_: Execution ) )
       } else {
         NodeSeq.Empty
       }
    }

    complianceForTag(html, comp, tag, onlyUncompliant( _, html, comp ) )
  }

  private def renderTagCollection(collection: Collection[String]): String = NotNull(collection).map(
    extantCollection =>
      if (!extantCollection.isEmpty) {
    collectionAsScalaIterable(extantCollection).mkString(",")
  } else {
    "[unset]"
  }
  ).getOrElse("Unknown")

  private def tagValueLabel( id: String) = id +"Label"



  private def lookupOldValue(oldValue: (Compliancy[Album] => String), notFoundText: String) : String = Compliancy.is.map( oldValue(_)).getOrElse(notFoundText)

  private def updateAlbumName( newName: String ) : JsCmd = {

    queueUpdateIfNotSame( CommonTags.ALBUM_NAME, newName, () => lookupOldValue( _.getElement().getName(), "Unable to find old album name") , MusicModel.setAlbumName( _, newName ),
      "albumNameProgress" )
  }

  private def updateArtistName( newName: String ) : JsCmd = {
    queueUpdateIfNotSame( CommonTags.ARTIST, newName, () => lookupOldValue( c => Artists.artistIterableName(c.getElement.getArtists), "Unable to find old artist name") , MusicModel.setArtistName( _, newName ),
      "artistNameProgress"   )
  }

  private def updateYear( newYear: String ) : JsCmd = {
    queueUpdateIfNotSame( CommonTags.YEAR, newYear, () => lookupOldValue( _.getElement.getYear.mkString(","), "Unable to find old year tag"), MusicModel.setAlbumYear( _, newYear ),
      "yearProgress"  )
  }

  private def updateGenre( newGenre: String ) : JsCmd = {
    queueUpdateIfNotSame( CommonTags.GENRE, newGenre, () => lookupOldValue( _.getElement.getGenre.mkString(","), "Unable to find old genre tag"), MusicModel.setAlbumGenre( _, newGenre ),
      "genreProgress" )
  }

  var updates = List.empty[Update]

  case class Update( tag: Tag, newName: String, oldName: String,  changeName: (Long) => Future[AlbumUpdate])

  private def queueUpdateIfNotSame( tag: Tag, newName: String, oldName: () => String,  changeName: (Long) => (Future[AlbumUpdate]), tagDiv: String ) : JsCmd = {
    val theOldName = oldName()
    if ( !newName.equals(theOldName) ) {
      updates = updates :+ Update( tag, newName, theOldName, changeName )
    }
    Noop
  }

  private def runUpdates() {
    try {
      var latestId = compId
      for( update <- updates ) {
        val Update( tag, newName, oldName, changeTag )= update
        val updateActivity = Compliancy.is.map( comp => ActivityStream.newActivity( ActivityBuilders.newAlbumAssessment( comp.getElement ) ) ).
          getOrElse( ActivityDaos.newComplianceActivityDao( ActivityStream.activityStream, NullAlbumActivity.INSTANCE ) )
        updateActivity.setTitle( if ( oldName.length == 0 ) { "Setting " + tag + " to " + newName } else { "Changing " + tag + " from "+ oldName + " to " + newName } ).commit()
        val newId = try {
          changeTag( latestId ).apply()
        } catch {
          case ex : StorageNodeStoreException =>
            Activities.completed( updateActivity, "Failed to change " + tag + ": " + ex.getMessage, ComplianceState.NONCOMPLIANT ).commit()
            throw ex
        }
        Activities.completed( updateActivity, if ( oldName.length == 0 ) { "Set " + tag + " to " + newName } else { "Changed " + tag + " from "+ oldName + " to " + newName } , ComplianceState.COMPLIANT ).commit()
        if ( newId.getLatestAlbum.populated() ) {
          val lastestAlbum: Album = newId.getLatestAlbum.get()
          latestId =  MusicModel.idForAlbum( lastestAlbum )
        }
      }
      MusicModel.reevaluate( latestId )
      if ( latestId != compId ) {
        partialUpdate( redirectToNewAlbum(latestId))
      }
    } catch {
      case ex : StorageNodeStoreException => partialUpdate( Alert( ex.getMessage ) )
    } finally {
      updates = List.empty[Update]
    }
  }

  private def redirectToNewAlbum(id: Long) = {
    val compliancyOption: Option[Compliancy[Album]] = MusicModel.getCompliancy(id)
    compliancyOption.map {
      comp =>
        RedirectTo(CompliancyDetail.albumPath(comp.getElement))
    }.getOrElse(Alert("Couldn't find compliancy: " + id))
  }

  private def reevalAndMaybeRedirect(exec : Execution ) {
    reevalAndMaybeRedirect(exec.anyUpdate)
  }

  private def reevalAndMaybeRedirect( update: AlbumUpdate  ) {

    if ( update.getLatestAlbum.populated() ) {

        val lastestAlbum: Album = update.getLatestAlbum.get()
        MusicModel.reevaluate( lastestAlbum  )
        partialUpdate(redirectToNewAlbum(MusicModel.idForAlbum(lastestAlbum)))
    } else {
      reevaluate
    }

  }

  def contentGroups(html: NodeSeq) : NodeSeq = {

    val allActivePoliciesExceptTagSync = Configuration().activePolicies.filter( !_.getName.equals( TagSyncPolicyName.NAME ) )

    def renderAssessmentParts( node: NodeSeq, policy : MusicPolicyName ) : NodeSeq = {
      Compliancy.is.map {
        comp =>
          if (comp.getCompliance.asInstanceOf[ComplianceAssessment].getProgress == ComplianceProgress.COMPLETED) {
              new CompliancyDetail( comp, CompliancyDetail.albumPath(_) ).renderComplianceAssessmentPartsUnlinked( node, policy, CompliancyDetail.defaultUnlinkedBinder( comp, reevalAndMaybeRedirect(_: Execution ) ) )
          } else {
            CompliancyDetail.complianceIcon(largeIcons, comp.getCompliance)
          }
      }.getOrElse(Text("Compliance not found"))
    }

    def coverArtPolicySummary(html: NodeSeq): NodeSeq = {
      if ( Configuration().coverArtEnabled ) {
        bindOrFailedToLookupCompliancy {
          comp =>
            bind("policy", html,
              "title" -> "Cover art",
              "contentGroupLink" -> AlbumDetail.changeArtLink( comp, albumListFilter ),
              "assessmentParts" -> ( (node: NodeSeq) =>
              <div id="coverArtAssessmentParts">
                {renderAssessmentParts(node, CoverArtPolicy.NAME )}
              </div> ) )
        }
      } else {
          Text("")
      }
    }

    def bindFileOrgPolicySummary(html: NodeSeq): NodeSeq = {
      bindOrFailedToLookupCompliancy {
        comp =>
          bind("policy", html,
            "title" -> "File organisation",
            "contentGroupLink" -> AlbumDetail.fileOrgLink( comp, Text( "more" ) ),
            "assessmentParts" -> ( (node: NodeSeq) =>
            <div id="fileOrgAssessmentParts">
              {renderAssessmentParts(node, FileOrgPolicy.NAME )}
            </div> )
          )
      }
    }

    def bindOrFailedToLookupCompliancy( bindOp : (Compliancy[Album] => NodeSeq)): NodeSeq = {
      Compliancy.is.map(bindOp( _ ) ).getOrElse(Text("Failed to lookup compliancy"))
    }

    def nodes(policy: MusicPolicyConfiguration):NodeSeq = policy.getName.toString match {
      case "com.talvolor.bliss.music.policy.fileorg.FileOrgPolicy" => bindFileOrgPolicySummary(html)
      case "com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy" => coverArtPolicySummary(html)
      case _ => Text("Policy "+ policy.getName +" unknown").toSeq
    }

    allActivePoliciesExceptTagSync.find( _.getName.toString.equals("com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy") ).map( nodes(_)).getOrElse(NodeSeq.Empty) ++
      allActivePoliciesExceptTagSync.find( _.getName.toString.equals("com.talvolor.bliss.music.policy.fileorg.FileOrgPolicy")).map( nodes(_)).getOrElse(NodeSeq.Empty)
  }

  override def lowPriority = {
    // Re-render whenever a compliancy update arrives.
    case comp : Compliancy[_] => reRender(false)
  }

}

object AlbumDetail {

  private val detail = com.talvolor.bliss.ui.snippet.AlbumDetail

  /** The comet name parameter holding the album's path */
  val RootPath = detail.PARAM_ROOT_PATH

  val UNKNOWN_ARTIST = detail.UNKNOWN_ARTIST

  type AlbumListFilter = com.talvolor.bliss.ui.snippet.AlbumDetail.AlbumListFilter

  val AlbumListFilterCaseClass = com.talvolor.bliss.ui.snippet.AlbumDetail.AlbumListFilterCaseClass

  def sessionBasedAlbumListFilter: AlbumListFilter = detail.sessionBasedAlbumListFilter

  def changeArtLink(compliancy: Compliancy[Album], filter: AlbumListFilter): NodeSeq = detail.changeArtLinkWithFilter(compliancy, filter)

  def fileOrgLink(compliancy: Compliancy[Album], content: NodeSeq): NodeSeq = detail.fileOrgLink(compliancy, content)

  def renderer(compliancy: Compliancy[Album]): ComplianceAssessmentPartRender = detail.renderer(compliancy)

  /**
   * Renders each assessment part of the policy, without its responses, by the binder.
   */
  def renderAssessmentPartsWithoutResponses(compliancy: Compliancy[Album], policy: MusicPolicyName)
                                           (implicit binder: ComplianceAssessmentPart => CssSel = null): Seq[NodeSeq => NodeSeq] = {
    val compliancyDetail = new CompliancyDetail(compliancy, CompliancyDetail.albumPath(_))
    if (binder == null) compliancyDetail.renderComplianceAssessmentPartsUnlinkedWithoutResponsesCss(policy)
    else compliancyDetail.renderComplianceAssessmentPartsUnlinkedWithoutResponsesCss(policy, binder)
  }
}
