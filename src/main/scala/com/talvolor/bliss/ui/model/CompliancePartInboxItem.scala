package com.talvolor.bliss.ui.model

import java.util.Date

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.{ComplianceAssessmentPart, Compliancy}
import com.talvolor.bliss.music.policy.ResponseHolder
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAlternativesPart
import com.talvolor.bliss.music.policy.tag.tagtype.TagTypeAssessmentPart

class CompliancePartInboxItem(timestamp : Date, compliancy : Compliancy[Album], compPart : ComplianceAssessmentPart, responses : Iterable[ResponseHolder]) extends InboxItem(timestamp, compliancy, responses) {
  def icon : scala.xml.NodeSeq = {
    iconFor(compPart.getName())
  }

  override def summary = compPart.getSummary()

  override def title = {
    val uncompliantDetail = compPart.getUncompliantDetail()
    uncompliantDetail match {
      case "" => compPart.getDetail()
      case detail : String => detail
    }
  }

  override def toString() = summary

  private def iconFor(s : String) = s match {
    case "Size" => <span class="fa-stack"><i class="fa fa-file fa-stack-2x"></i><i class="fa fa-arrows-v fa-stack-2x rotate-45-left fa-inverse"></i></span>
    case "Size (KB)" => <span class="fa-stack"><i class="fa fa-file fa-stack-2x"></i><i class="fa fa-arrows-v fa-stack-2x rotate-45-left fa-inverse"></i></span>
    case "Missing art" => <i class="fa fa-image fa-2x"></i>
    case "File path" => <span class="fa-stack"><i class="fa fa-strikethrough fa-stack-1x"></i><i class="fa fa-file-o fa-stack-2x"></i></span>
    case "missingTag" => <span class="fa-stack"><i class="fa fa-tag fa-stack-2x"></i><i class="fa fa-question fa-inverse fa-stack-1x"></i></span>
    case "Genre" => <i class="fa fa-tag fa-2x"></i>
    case "Track number" => <span class="fa-stack"><strong class="fa-stack-1x" >01</strong><i class="fa fa-arrows-h fa-stack-1x fa-decorator-bc"></i></span>
    case TagTypeAssessmentPart.NAME => <i class="fa fa-tag fa-2x"></i>
    case CoverArtAlternativesPart.NAME => <i class="fa fa-image fa-2x"></i>
    case "Embedded" => <i class="fa fa-image fa-2x"></i>
    case "CaseRule" => <i class="fa fa-text-height fa-2x"></i>
    case _ => <i class="fa fa-tag fa-2x"></i>
  }

  override def cssClass = {compPart.getName match {
    case CoverArtAlternativesPart.NAME => "thumbnail"
    case "Missing art" => "thumbnail"
    case "Size" => "thumbnail"
    case _ => "short"
  }}
}
