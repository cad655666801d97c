package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.music.conceptual.model._
import com.talvolor.bliss.ui.util.HtmlHelper
import xml._
import org.apache.commons.lang.WordUtils
import com.talvolor.bliss.ui.model.Platform
import com.talvolor.bliss.ui.model.MusicModel
import net.liftweb.common.{Empty, Full, Box}
import com.talvolor.bliss.ui.util.NotNull
import scala.collection.JavaConversions._
import net.liftweb.http.SHtml
import com.talvolor.bliss.model.{Execution, Artist, Album, Artists}
import net.liftweb.util.{ClearClearable, CssSel}
import net.liftweb.util.Helpers._
import net.liftweb.http.js.{JE, JsCmds}
import net.liftweb.http.js.JsCmds.{RedirectTo, Noop, jsExpToJsCmd}
import net.liftweb.http.js.jquery.JqJE
import com.talvolor.bliss.platform.activity.{Activity => PlatformActivity}
import com.talvolor.bliss.platform.activity.model.ComplianceActivity
import com.talvolor.bliss.music.policy.Response
import com.talvolor.bliss.music.policy.MusicPolicyName
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy
import net.liftweb.http.js.JsCmd

class CompliancyDetail(compliancy:Compliancy[Album],albumPath:Album=>String) {

  def showInProgress = CompliancyDetail.showInProgress(divId)

  val pickOneRegex="Please pick one"

  val divId = CompliancyDetail.createDivId(compliancy)

  def bindCompliancy = {

    val complianceAssessmentPartsId = net.liftweb.util.Helpers.nextFuncName

    ".album-overview-grid-box [id]" #> HtmlHelper.domIdForCompliancy(compliancy) &
      ".album-overview-grid-box-container [id]" #> (System.currentTimeMillis+"") &
      ".album-overview-thumbnail [src]" #> {
        val renderer = new ThumbnailRenderer(compliancy)
        renderer.wrapThumbnailInOption(compliancy,renderer.thumbnailUrlEncoded).getOrElse("/images/blank_cd_cover.png")
      } &
      ".album-overview-thumbnail [style]" #>
        (if(compliancy.getCompliance.getProgress == ComplianceProgress.PENDING) Some("opacity:0.4;") else None) &
      ".album-overview-summary-album-name *" #> albumName(compliancy) &
      ".album-overview-summary-artist-name *" #> (compliancy.getElement.getArtists.map(artist => Option(artist.getName).getOrElse("[no name]"))) &
      ".compliance-overview-icon [class+]" #> CompliancyDetail.complianceForProgressAndFallback(compliancy.getCompliance.getProgress,
        () => compliancy.getCompliance().getState) &
      ".compliance-title *" #> complianceTitle &
      ".btn-compliance-explanation [href]" #> ("#"+complianceAssessmentPartsId) &
      ".compliance-assessment-parts [id]" #> complianceAssessmentPartsId &
      ".compliance-error-summary" #> (Option(errorSummary).filterNot(_.isEmpty) match {
        case Some(error) => ".compliance-error-summary *" #> error
        case None => ClearClearable
      }) &
      ".compliance-detail-if-no-parts" #> (if (compliancy.getCompliance.getParts.isEmpty) Option(compliancy.getCompliance.getDetail) else None) &
      ".compliance-assessment-part" #> {
        val parts = complianceAssessmentPartsArray.foldLeft(Map[String,ComplianceAssessmentPart]())((map,part)=>{
          // Take away duplicates with precedence for non-compliant.
          if (map.contains(part.getName) && map(part.getName).getState==ComplianceState.NONCOMPLIANT) map else map + (part.getName -> part)
        }).view.toSeq map (_._2) sortWith ((part1,part2)=>{
          part1.getState==ComplianceState.NONCOMPLIANT && part2.getState!=ComplianceState.NONCOMPLIANT
        })
        parts map (cap=>{
          val renderer = LinkedComplianceAssessmentPartRender(compliancy,cap,CompliancyDetail.showSummary(_),albumPath)
          ".compliance-detail-icon [class+]" #> CompliancyDetail.iconForAssessment(cap) &
            ".compliance-detail-description *" #> renderer.description
        })
      } &
      ".btn-responses" #> responseLink(compliancy) &
      ".btn-rescan" #> (if (compliancy.getCompliance.getProgress==ComplianceProgress.COMPLETED) Some(CompliancyDetail.responseButtonNoCssText(compliancy.getId)) else None) &
      ".album-overview-detail-deep-links" #> ((ns:NodeSeq) => renderDeepLinks(ns))

  }

  private def renderDeepLinks(html:NodeSeq) : NodeSeq = if (compliancy.getCompliance.getProgress == ComplianceProgress.COMPLETED && CompliancyDetail.hasCoverArtAssessmentPart(compliancy)) {
    AlbumDetail.changeArtLink(compliancy, <div class="changeResponse"/>,albumPath)
  } else NodeSeq.Empty

  private def errorSummary : String = {
    compliancy.getCompliance.getErrors.map(_.getSummary).mkString(",")

  }

  private def detailIfNoParts : NodeSeq = if (compliancy.getCompliance.getParts.isEmpty)
    NotNull(compliancy.getCompliance.getDetail).map(detail => Text(detail)).getOrElse(Text("No info")) else NodeSeq.Empty

  private def description(compliancy:Compliancy[Album]): Node with Serializable = {
    NotNull(compliancy.getCompliance.getTitle).map(title => <a href={CompliancyDetail.albumPath(compliancy.getElement)} title="View this album's detail">{title}</a>).getOrElse(Text("[no title]"))
  }

  private def albumName(compliancy:Compliancy[Album],albumLink:(Compliancy[Album],NodeSeq,(Album=>String))=>NodeSeq=AlbumDetail.albumLink(_,_,_)) : NodeSeq = {
    NotNull(compliancy.getElement.getName).map(name => albumLink(compliancy, Text(name),albumPath)).getOrElse(Text("[no title]"))
  }

  private def artistClosure(render:(Artist,String)=>NodeSeq) : Iterable[Node] =
    compliancy.getElement.getArtists.map(artist=>NotNull(artist.getName).map(render(artist,_)).getOrElse(Text("[no name]"))).flatten

  private def artistNameLinked(compliancy:Compliancy[Album]) : Seq[Node] = artistClosure((artist,name)=>ArtistDetail.artistLink(artist)).toSeq
  
  private def artistNameRaw(compliancy:Compliancy[Album]) : Seq[Node] = artistClosure((artist,name)=>Text(name)).toSeq

  private def rescanLink(compliancy:Compliancy[Album]) : NodeSeq = if (compliancy.getCompliance.getState==ComplianceState.UNKNOWN)
    NodeSeq.Empty else CompliancyDetail.responseButtonNoText(compliancy.getId)

  def renderComplianceAssessmentPartsLinked(html:NodeSeq,musicPolicy:MusicPolicyName) : NodeSeq = {
    renderCurrentComplianceAssessmentParts(html,part=>part.getSource.equals(musicPolicy),defaultLinkedBinder)
  }

  private def defaultLinkedBinder(part:ComplianceAssessmentPart,html:NodeSeq) : NodeSeq = {
    val renderer = LinkedComplianceAssessmentPartRender(this.compliancy,part)
    net.liftweb.util.Helpers.bind("complianceAssessmentPart",html,
      "complianceIcon" -> renderer.icon,
      "assessmentResult" -> renderer.description,
      "response" -> renderer.responses
    )
  }
  
  def renderComplianceAssessmentPartsUnlinked(html:NodeSeq,musicPolicy:MusicPolicyName) : NodeSeq = {
    renderCurrentComplianceAssessmentParts(html,part=>part.getSource.equals(musicPolicy),CompliancyDetail.defaultUnlinkedBinder(this.compliancy))
  }
  
  def renderComplianceAssessmentPartsUnlinkedWithoutResponses(html:NodeSeq,musicPolicy:MusicPolicyName) : NodeSeq = {
    renderCurrentComplianceAssessmentParts(html,part=>part.getSource.equals(musicPolicy),CompliancyDetail.noResponsesUnlinkedBinder(this.compliancy))
  }

  def renderComplianceAssessmentPartsUnlinkedWithoutResponsesCss(musicPolicy:MusicPolicyName) : Seq[NodeSeq=>NodeSeq] = renderComplianceAssessmentPartsUnlinkedWithoutResponsesCss(
      musicPolicy,CompliancyDetail.noResponsesUnlinkedCssBinder(this.compliancy)(_))

  def renderComplianceAssessmentPartsUnlinkedWithoutResponsesCss(musicPolicy:MusicPolicyName,binder:(ComplianceAssessmentPart=>(NodeSeq=>NodeSeq))) : Seq[NodeSeq=>NodeSeq] = {
    renderCurrentComplianceAssessmentPartsCss(part=>part.getSource.equals(musicPolicy),binder)
  }

  def renderComplianceAssessmentPartsUnlinked(html:NodeSeq,musicPolicy:MusicPolicyName,binder:(ComplianceAssessmentPart,NodeSeq)=>NodeSeq) : NodeSeq = {
    renderCurrentComplianceAssessmentParts(html,part=>part.getSource.equals(musicPolicy) && !part.getState.equals(ComplianceState.IRRELEVANT),binder)
  }

  private def complianceAssessmentPartsArray : List[ComplianceAssessmentPart] = {
      val parts = this.compliancy.getCompliance.getParts
      List(parts.toArray(new Array[ComplianceAssessmentPart](parts.size())):_*).filter(!_.getState.equals(ComplianceState.IRRELEVANT))
  }

  private def renderCurrentComplianceAssessmentParts(html:NodeSeq,filter:(ComplianceAssessmentPart=>Boolean),binder:((ComplianceAssessmentPart,NodeSeq)=>NodeSeq)) : NodeSeq = {
    CompliancyDetail.renderComplianceAssessmentParts(html,binder,complianceAssessmentPartsArray.filter(filter))
  }

  private def renderCurrentComplianceAssessmentPartsCss(filter:(ComplianceAssessmentPart=>Boolean),binder:((ComplianceAssessmentPart)=>(NodeSeq=>NodeSeq))) : Seq[NodeSeq=>NodeSeq] = {
    CompliancyDetail.renderComplianceAssessmentPartsCss(binder,complianceAssessmentPartsArray.filter(filter))
  }

  private def responseLink(compliancy : Compliancy[Album]) : Iterable[CssSel] = {
		  val compId = compliancy.getId
      Buttons.buttonsCss(
        before = ()=>(),
        responses = compliancy.getCompliance.getResponses(Platform.responseBroker).flatMap(holder=>{
          val rs : Iterable[Response]= holder.getResponses
          rs
        }),
        after = ()=>(),
        responseCallback = exec => CompliancyDetail.redirectIfNewAlbumId(exec,compId)
      )
  }

  def complianceTitle() : String = this.compliancy.getCompliance.getState match {
      case ComplianceState.UNKNOWN => "Unknown"
      case ComplianceState.NONCOMPLIANT => "Non-compliant"
      case _ => WordUtils.capitalizeFully(this.compliancy.getCompliance.getState.toString)
  }
}

/**
 * Helper methods, etc.
 */
object CompliancyDetail {

  val buttonClass = ("class","btn")

  def createDivId(compliancy : Compliancy[Album]) : String = HtmlHelper.makeDomIdSafe(ModelUtils.getAlbumByArtistString(compliancy.getElement).trim()+"ajax")

  def albumPath(album : Album) : String = this.albumPath(album.getName,Artists.artistIterableName(album.getArtists()))
  def albumPath(albumName:String,artistName:String) : String = {
    "/album/" + net.liftweb.util.Helpers.urlEncode(artistName) + "/" + net.liftweb.util.Helpers.urlEncode(albumName)
  }

  def artistPath(artist : Artist) : String = artistPath(artist.getName)
  def artistPath(artistName : String) : String = {
    "/artists/" + net.liftweb.util.Helpers.urlEncode(artistName)
  }

  val largeIcons = new ComplianceIcons("24x24")
  val smallIcons = new ComplianceIcons("18x18")

  def complianceForProgressAndFallback(progress:ComplianceProgress,fallback: ()=>ComplianceState) : String = {
    progress match {
      case ComplianceProgress.COMPLETED => iconForState(fallback())
      case ComplianceProgress.PENDING => "fa-circle-o-notch fa-spin"
      case ComplianceProgress.NOT_STARTED => "fa-question"
    }
  }
  def iconForAssessment(assessment:ComplianceAssessment) : String = iconForState(assessment.getState)
  def iconForState(assessment:ComplianceState) : String = assessment match {
    case ComplianceState.COMPLIANT => "fa-check"
    case ComplianceState.NONCOMPLIANT => "fa-times"
    case ComplianceState.UNKNOWN => "fa-question"
  }
  def iconForActivity(activity:PlatformActivity) : String = activity match {
    case c:ComplianceActivity => complianceForProgressAndFallback(c.getProgress,()=>c.getEndState)
    case _ => "" // an activity that is no compliance assessment has no compliance icon
  }

  def complianceIcon(icons:ComplianceIcons,assessment : ComplianceAssessment) : NodeSeq = {
    def imgForComplianceProgress : String = assessment.getProgress match {
      case ComplianceProgress.COMPLETED => icons.get(assessment.getState)
      case ComplianceProgress.PENDING => "/images/ajax-loader.gif"
      case ComplianceProgress.NOT_STARTED => "/images/icojoy/onebit/"+icons.directory+"/exclamation.png"
    }
    <img class="complianceIcon" alt={assessment.getState.toString} title={NotNull(assessment.getDetail).getOrElse("")} src={imgForComplianceProgress}/>
  }
  def complianceProgressIcon(icons:ComplianceIcons,activity : ComplianceActivity) : NodeSeq = {
    def imgForComplianceProgress : String = activity.getProgress match {
      case ComplianceProgress.COMPLETED => icons.get(activity.getEndState)
      case ComplianceProgress.PENDING => "/images/ajax-loader.gif"
      case ComplianceProgress.NOT_STARTED => "/images/ajax-loader.gif"
    }
    <img class="complianceIcon" title={activity.getTitle} src={imgForComplianceProgress}/>
  }

  // Marks the compliancy as unknown and pending.
  def setCompliancyInProgress(comp:Compliancy[Album])() {
    MusicModel.setCompliancy(comp,ComplianceState.UNKNOWN,ComplianceProgress.PENDING)
  }

  def complianceIcon(icons:ComplianceIcons,state:ComplianceState) : NodeSeq = <img class="complianceIcon" alt={state.toString} title={state.toString} src={icons.get(state)}/>

  val complianceNotFoundMessage = {Text("Compliance not found")}

  val IN_PROGRESS_IMG : xml.Elem = <img src="/images/ajax-loader.gif" style="margin-right:10px"/>

  val smallProgressIcons = new ComplianceProgressIcons("18x18")

  def showInProgress(id:String) : JsCmd = {
    JsCmds.SetHtml(id,IN_PROGRESS_IMG) & (JqJE.Jq("#"+id) ~> JE.JsFunc("fadeTo","slow","1"))
  }

  def responsesLinks(before : ()=>Unit,
                     responses : Iterable[Response],
                     after : ()=>Unit,
                     responseCallback : Execution=>Unit = (exec : Execution)=>(),
                     js : ()=>JsCmd = ()=>Noop) : NodeSeq = (
    <div class="responses">
	  <ul>
      {responses.groupBy(_.getDescriptor).values.flatMap(responses => <li>{Buttons.dropButton(before,responses,after,responseCallback)}</li>)}
      </ul>
    </div>)
  def responsesLinksCss(before : ()=>Unit,
                     responses : Iterable[Response],
                     after : ()=>Unit,
                     responseCallback : Execution=>Unit = (exec : Execution)=>(),
                     js : ()=>JsCmd = ()=>Noop) : Iterable[CssSel] = Buttons.buttonsCss(before,responses,after,responseCallback,js)

  private def rescanResponse(compliancyId : Long) : Response = new RescanResponse(()=>MusicModel.getCompliancy(compliancyId))

  def responseButtonNoText(compliancyId : Long): NodeSeq = CompliancyDetail.responseButton(before = ()=>(), response = ()=>rescanResponse(compliancyId), after = ()=>(),rescanResponse(compliancyId).getDescription(),NodeSeq.Empty)

  def responseButtonNoCssText(compliancyId : Long): CssSel = CompliancyDetail.responseButtonCss(before = ()=>(), response = ()=>rescanResponse(compliancyId), after = ()=>())

  private def responseButton(before : ()=>Unit,
                     response : ()=>Response,
                     after: ()=>Unit,description:String,buttonNodeSeq:NodeSeq) : NodeSeq = {
		val inProgId = System.currentTimeMillis
           SHtml.ajaxButton(<img src="/images/icojoy/onebit/24x24/in_progress.png"/>++buttonNodeSeq,()=>Buttons.chooseOnce(before,response(),after,inProgId+""),("title",description),("class","rescan"),("id",inProgId+""),("type","button"))
    }

  def responseButtonCss(before : ()=>Unit,
                     response : ()=>Response,
                     after: ()=>Unit) : CssSel = {
		val inProgId = System.currentTimeMillis
           ".btn [onclick]" #> SHtml.ajaxInvoke(()=>Buttons.chooseOnceDontShowProgress(before,response(),after,inProgId+"")) &
           ".btn [id]" #> (inProgId+"")
    }

  def showTypeIfResultIsEmpty(assessmentPart:ComplianceAssessmentPart) : Text = {
    Option(assessmentPart.getDetail).filterNot(_.isEmpty).map(result=>Text(result)).getOrElse(Text(assessmentPart.getName))
  }

  def hasCoverArtAssessmentPart(comp:Compliancy[Album]) : Boolean = comp.getCompliance.getParts.exists(part=>part.getSource.equals(CoverArtPolicy.NAME))

  private def showSummary(assessmentPart:ComplianceAssessmentPart) : NodeSeq = Text(assessmentPart.getSummary)

  def renderComplianceAssessmentPartsUnlinked(html:NodeSeq,comp:Compliancy[Album],compAssParts:Seq[ComplianceAssessmentPart],responseCallback : Execution=>Unit = (exec : Execution)=>()) =
    renderComplianceAssessmentParts(html,defaultUnlinkedBinder(comp,responseCallback),compAssParts)
  
  def renderComplianceAssessmentPartsUnlinkedCss(comp:Compliancy[Album],compAssParts:Seq[ComplianceAssessmentPart],responseCallback : Execution=>Unit = (exec : Execution)=>()) =
    renderComplianceAssessmentPartsCss(defaultUnlinkedCssBinder(comp,responseCallback)(_),compAssParts)

  def defaultUnlinkedBinder(comp:Compliancy[Album],responseCallback : Execution=>Unit = (exec : Execution)=>())(part:ComplianceAssessmentPart,html:NodeSeq) : NodeSeq = {
    val renderer = new ComplianceAssessmentPartRenderImpl(comp,part,descriptionRenderer = showTypeIfResultIsEmpty,responseCallback = responseCallback)
    net.liftweb.util.Helpers.bind("complianceAssessmentPart",html,
      "complianceIcon" -> renderer.icon,
      "assessmentResult" -> renderer.description,
      "response" -> renderer.responses
    )
  }

  private def defaultUnlinkedCssBinder(comp:Compliancy[Album],responseCallback : Execution=>Unit = (exec : Execution)=>())(part:ComplianceAssessmentPart) : CssSel = {
    val renderer = new ComplianceAssessmentPartRenderImpl(comp,part,descriptionRenderer = showTypeIfResultIsEmpty,responseCallback = responseCallback)
    ".fa-compliance-icon [class+]" #> renderer.faIcon &
    ".compliance-desc" #> renderer.description &
    ".btn-responses" #> renderer.responsesCss
  }

  private def noResponsesUnlinkedBinder(comp:Compliancy[Album],responseCallback : Execution=>Unit = (exec : Execution)=>())(part:ComplianceAssessmentPart,html:NodeSeq) : NodeSeq = {
    val renderer = new ComplianceAssessmentPartRenderImpl(comp,part,descriptionRenderer = showTypeIfResultIsEmpty,responseCallback = responseCallback)
    net.liftweb.util.Helpers.bind("complianceAssessmentPart",html,
      "complianceIcon" -> renderer.icon,
      "assessmentResult" -> renderer.description
    )
  }

  private def noResponsesUnlinkedCssBinder(comp:Compliancy[Album],responseCallback : Execution=>Unit = (exec : Execution)=>())(part:ComplianceAssessmentPart) = {
    val renderer = new ComplianceAssessmentPartRenderImpl(comp,part,descriptionRenderer = showTypeIfResultIsEmpty,responseCallback = responseCallback)
    ".fa-compliance-icon [class+]" #> renderer.faIcon &
        ".compliance-desc" #> renderer.description
  }

  private def renderComplianceAssessmentParts(html:NodeSeq,binder:((ComplianceAssessmentPart,NodeSeq)=>NodeSeq),compAssParts:Seq[ComplianceAssessmentPart]) : NodeSeq = {
      compAssParts.flatMap(part=>binder(part,html):NodeSeq)
  }

  private def renderComplianceAssessmentPartsCss(binder:((ComplianceAssessmentPart)=>(NodeSeq=>NodeSeq)),compAssParts:Seq[ComplianceAssessmentPart]) : Seq[NodeSeq=>NodeSeq] = {
      compAssParts.map(part=>binder(part))
  }

  /**
   * If the execution succeeded and produced a new album, re-evaluates that album and redirects to its page, as the
   * id of the Compliancy has most probably changed. Otherwise, on success, re-evaluates the given compliancy.
   */
  def redirectIfNewAlbumId(exec : Execution,compId : Long)  : Box[JsCmd] = {
        if (exec.getState==Execution.State.SUCCESS && exec.anyUpdate.getLatestAlbum.populated) {
          val latestAlbum = exec.anyUpdate.getLatestAlbum.get
          val path = FileOrg.fileOrgPath(AlbumDetail.decideAlbumPath,latestAlbum)
           MusicModel.reevaluate(latestAlbum)

          Full(RedirectTo(path))
        } else if (exec.getState==Execution.State.SUCCESS) {
          MusicModel.reevaluate(compId)
          Empty
       } else {
          Empty
        }
  }

}
