package com.talvolor.bliss.ui.comet

import com.talvolor.bliss.model.Execution
import com.talvolor.bliss.ui.model.UntaggedSuggestions
import com.talvolor.bliss.ui.snippet.{Buttons, Untagged}
import com.talvolor.bliss.untagged.UntaggedSuggestion
import com.talvolor.bliss.untagged2.TagUntaggedFilesResponse
import net.liftweb.common.Full
import net.liftweb.http.js.JsCmds.Noop
import net.liftweb.http.{CometActor, RenderOut}
import net.liftweb.util.CssSel
import net.liftweb.util.Helpers._

import scala.collection.JavaConverters._

/**
 * The tagging suggestion for one folder of untagged files (the comet's name): its files and the
 * releases they may be, each with a button tagging the files as that release.
 */
class UntaggedSuggestionDetail extends CometActor {

  override def lifespan = Full(30 seconds)

  private def folder = name.openOr("")

  private def suggestion: Option[UntaggedSuggestion] = {
    val found = UntaggedSuggestions.find(folder)
    if (found.populated) Some(found.get) else None
  }

  private case object Tagged

  private def tagged(suggestion: UntaggedSuggestion)(exec: Execution) {
    if (exec.getState == Execution.State.SUCCESS) {
      UntaggedSuggestions.deleteAllFor(suggestion)
      this ! Tagged
    }
  }

  def render: RenderOut = suggestion.map { s =>
    ".suggestion-title *" #> s.getTitle &
      ".suggestion-folder *" #> Untagged.relativeParentFolder(s) &
      ".suggestion-file *" #> s.getUntaggedNodes.asScala.map(_.getLibraryRelativePath.getPath) &
      ".candidate" #> s.getCandidates.asScala.map { candidate =>
        ".candidate-title *" #> candidate.getTitle &
          ".candidate-title [href]" #> Option(candidate.getLocation).map(_.toString) &
          Buttons.buttonCss(() => (), new TagUntaggedFilesResponse(candidate.getFileTagSuggestions), () => (), tagged(s) _, () => Noop)
      }
  }.getOrElse("*" #> <p class="text-muted">No tagging suggestion is left for {folder}</p>): CssSel

  override def lowPriority: PartialFunction[Any, Unit] = {
    case Tagged => reRender()
  }
}
