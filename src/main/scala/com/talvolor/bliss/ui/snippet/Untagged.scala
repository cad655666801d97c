package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.ui.model.UntaggedSuggestions
import com.talvolor.bliss.untagged.{UntaggedStorageNodesParent, UntaggedSuggestion}
import net.liftweb.util.{BindHelpers, CssSel}
import scala.collection.JavaConversions._
import scala.util.Random

class Untagged extends PagedSnippet with BindHelpers {

  override def paged: Paged = new Paged {
    def totalSize: Long = UntaggedSuggestions.size
  }

  override val elementName: String = "folders"

  def list: CssSel = {

    // Picks one of the messages at random
    def noItems = {
      val messages = List(
        "There are no suggestions to tag untagged files.",
        "Nope, no tagging suggestions for untagged files right now!"
      )
      <p class="status">{ messages((Random.nextFloat * messages.length).toInt) }</p>
    }

    val suggestions = UntaggedSuggestions.paged(startAt, nextBatchStartAt - 1).toSeq

    suggestions match {
      case Seq() => "#untaggedList" #> noItems
      case someSuggestions => {
        ".candidate-release" #> someSuggestions.map(suggestion => {
          ".candidate-release [data-lift+]" #> s";name=${UntaggedStorageNodesParent.create(suggestion.getUntaggedNodes).parent}"
        })
      }
    }

  }

}

object Untagged {

  def suggestionId(suggestion: UntaggedSuggestion): String = suggestion.getTitle.hashCode + ""

  def untaggedDetailDivId(): String = "untaggedDetail"

  def untaggedDetailFilesDivId(): String = "untaggedDetailFiles"

  def relativeParentFolder(suggestion: UntaggedSuggestion): String =
    suggestion.getUntaggedNodes.map(_.getParent.getLibraryRelativePath).toSet.mkString(",")

}
