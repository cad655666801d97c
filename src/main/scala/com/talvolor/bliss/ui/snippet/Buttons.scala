package com.talvolor.bliss.ui.snippet

import com.talvolor.bliss.model.Execution
import com.talvolor.bliss.music.policy.Response
import com.talvolor.bliss.ui.comet.ResponseProgress.{AddResponse, IfSuccessful}
import com.talvolor.bliss.ui.model.Responses
import com.talvolor.bliss.ui.util.NotNull
import com.talvolor.bliss.ui.util.SHtml2.{aClickOnce, clickOnceCmd}
import net.liftweb.http.SHtml.{ElemAttr, ajaxInvoke, idMemoize}
import net.liftweb.common.{Empty, Full}
import net.liftweb.http.js.JE.JsFunc
import net.liftweb.http.js.JsCmds.{JsIf, Noop, SetHtml, jsExpToJsCmd}
import net.liftweb.http.js.jquery.JqJE.{Jq, JqAttr, JqId}
import net.liftweb.http.js.{JsCmd, JsExp}
import net.liftweb.http.{S, SHtml}
import net.liftweb.util.CssSel
import net.liftweb.util.Helpers._

import scala.xml.{Elem, Group, Node, NodeSeq, Text}

/**
 * Builds response buttons, both as NodeSeq and as CssSel transforms.
 */
object Buttons {

  /**
   * Wraps a value so that it can be ordered in reverse.
   */
  case class Reverse[T](t: T)

  def buttons(before: () => Unit,
              responses: Iterable[Response],
              after: () => Unit = () => (),
              responseCallback: Execution => Unit = _ => (),
              js: () => JsCmd = () => Noop): Iterable[Node] = {
    responses.groupBy(_.getDescriptor).values.flatMap(rs => dropButton(before, rs, after, responseCallback, js))
  }

  def buttonsCss(before: () => Unit,
                 responses: Iterable[Response],
                 after: () => Unit = () => (),
                 responseCallback: Execution => Unit = _ => (),
                 js: () => JsCmd = () => Noop): Iterable[CssSel] = {
    responses.groupBy(_.getDescriptor).values.flatMap(rs => dropButtonCss(before, rs, after, responseCallback, js))
  }

  /**
   * Create a button ajax call that has the before/after functionality for button clicks in this class.
   */
  def button(before: () => Unit,
             response: Response,
             after: () => Unit = () => (),
             responseCallback: Execution => Unit = _ => (),
             js: () => JsCmd = () => Noop,
             ifSuccessful: () => JsCmd = () => Noop): NodeSeq = {
    responseLink(before, response, after, responseCallback, js, ifSuccessful)
  }

  /**
   * Creates a drop down button
   */
  def dropButton(before: () => Unit,
                 responses: Iterable[Response],
                 after: () => Unit = () => (),
                 responseCallback: Execution => Unit = _ => (),
                 js: () => JsCmd = () => Noop,
                 executableDefault: Boolean = true,
                 vanillaButtonIfOneResponse: Boolean = true,
                 toggleText: Option[String] = None): NodeSeq = {

    val id = nextFuncName

    /**
     * Bootstrap drop button.
     */
    def dropButtonMenu(toggleNodeSeq: (String, () => JsCmd) => NodeSeq, dropDownItems: List[Response]): Elem = {

      /**
       * This is a menu which will be populated when it is clicked
       */
      def populateMenuItems(): JsCmd = {
        def items = dropDownItems.map { response =>
          <li>{buttonLink(clickShowProgress(before, response, after, id, responseCallback, js) _, Text(response.getTitle), response.getDescription) % ("class" -> "")}</li>
        }

        JsIf(JqId("button_" + id) ~> JsFunc("attr", "data-toggle"),
          Noop, SetHtml("menu_" + id, items) & JqId("button_" + id) ~> JqAttr("data-toggle", "dropdown") ~> JsFunc("click")
        )
      }
      <div class="btn-group">
        {toggleNodeSeq(id, () => populateMenuItems())}
        <ul class="dropdown-menu" id={"menu_" + id}>
        </ul>
      </div>
    }

    implicit def reverseOrdering[T: Ordering]: Ordering[Reverse[T]] = Ordering[T].reverse.on[Reverse[T]](_.t)

    /**
     * Responses sorted by descending probability, then by title.
     */
    def sortedResponses = responses.toList.sortBy(r => (Reverse(r.getProbability), r.getTitle.toLowerCase))

    val seq: NodeSeq = if (responses.size == 0) {
      NodeSeq.Empty
    } else if (vanillaButtonIfOneResponse && responses.size == 1) {
      responseLinkWithId(id, before, responses.head, after, responseCallback, js, () => Noop)
    } else {
      if (executableDefault) {
        dropButtonMenu({ (menuId, menuItems) =>
          responseLinkWithId(menuId, before, sortedResponses.head, after, responseCallback, js) ++
              <button class="btn dropdown-toggle" id={"button_" + menuId} onclick={ajaxInvoke(menuItems)._2.toJsCmd}>
                <span class="caret"></span>
              </button>
        }, sortedResponses.tail)
      } else {
        dropButtonMenu({ (menuId, menuItems) =>
              <button class="btn dropdown-toggle" id={"button_" + menuId} onclick={ajaxInvoke(menuItems)._2.toJsCmd}>
                {toggleText.getOrElse("Action")}
                <span class="caret"></span>
              </button>
        }, sortedResponses)
      }
    }

    // register all the responses with the ResponseProgress comet
    S.session.foreach { sess =>
      responses.foreach { resp =>
        sess.setupComet("ResponseProgress", Full(id), AddResponse(resp))
      }
    }
    seq
  }

  def dropButtonCss(before: () => Unit,
                 responses: Iterable[Response],
                 after: () => Unit = () => (),
                 responseCallback: Execution => Unit = _ => (),
                 js: () => JsCmd = () => Noop,
                 executableDefault: Boolean = true,
                 vanillaButtonIfOneResponse: Boolean = true,
                 toggleText: Option[String] = None): Option[CssSel] = {

    val id = nextFuncName

    def hideButtonGroup = ".btn-group" #> (None: Option[String])

    /**
     * Creating a CssSel that will create a drop down bootstrap button.
     *
     * @return CssSel
     */
    def dropButtonCssSel(dropdownSelector: String, dropDownItems: List[Response]): CssSel = {

      var menuItems: Option[CssSel] = None

      ".btn-container" #> {
        /*
         * The main button executes the first item, so its selector is always btn-default-response
         */
        ".btn-container [data-css-selector]" #> ".btn-default-response" &
          ".btn-container [data-lift]" #> btnResponseProgressComet(id) &
          ".btn-group" #> idMemoize { butGroup =>

            def jsAndStartLadda: JsCmd = {
              js() & startLadda(s"#${butGroup.latestId} .ladda-button")
            }

            ".btn-default-response" #> buttonCss(before, sortedResponses.head, after, id, responseCallback, js, () => Noop) &
            s"$dropdownSelector [id]" #> s"button_$id" &
              s"$dropdownSelector [onclick]" #> (menuItems match {
                case Some(_) => None
                case None => Some(ajaxInvoke {
                  () =>
                    menuItems = Some("li" #> {
                      dropDownItems.map { response =>
                        ".btn *"#> {
                          response.getTitle
                        } &
                        ".btn [title]" #> {
                          response.getDescription
                        }
                        buttonCss(before, response, after, id, responseCallback, () => jsAndStartLadda, () => Noop)
                      }
                    })
                    butGroup.setHtml
                })
              }) &
              ".dropdown-menu" #> menuItems &
              ".dropdown-menu [id]" #> s"menu_$id"
          } &
        remove(".btn-single") &
        remove(".btn-thumbnail-container")
      }
    }

    implicit def reverseOrdering[T: Ordering]: Ordering[Reverse[T]] = Ordering[T].reverse.on[Reverse[T]](_.t)

    /**
     * Responses sorted by descending probability, then by title.
     */
    def sortedResponses = responses.toList.sortBy(r => (Reverse(r.getProbability), r.getTitle.toLowerCase))

    val result = if (responses.size == 0) {
      // No responses
      None
    } else if (vanillaButtonIfOneResponse && responses.size == 1) {

      Some {
        responseLinkWithIdCss(id, before, responses.head, after, responseCallback, js, () => Noop) & remove(".btn-group")
      }
    } else {
      if (executableDefault) {
        Some(dropButtonCssSel(".dropdown-toggle", sortedResponses.tail))
      }
      else {
        Some(dropButtonCssSel(".btn-default-response", sortedResponses))
      }
    }

    S.session.foreach { sess =>
      responses.foreach { resp =>
        sess.setupComet("ResponseProgress", Full(id), AddResponse(resp))
      }
    }
    result
  }

  /**
   * Start Ladda button spinner
   */
  private def startLadda(jq: String): JsExp = Jq(jq) ~> JsFunc("ladda") ~> JsFunc("ladda", "start")

  private def remove(cssSel: String) = cssSel #> (None: Option[String])

  private def responseLink(before: () => Unit,
                           response: Response,
                           after: () => Unit = () => (),
                           responseCallback: Execution => Unit = _ => (),
                           js: () => JsCmd = () => Noop,
                           ifSuccessful: () => JsCmd = () => Noop): NodeSeq = {

    responseLinkWithId("" + response.hashCode() + System.currentTimeMillis(), before, response, after, responseCallback, js, ifSuccessful)
  }

  /**
   * @param inProgId progress and completion for this response are shown in an area having this ID
   * @param response that should be executed when clicking on this button
   * @param before is executed before the response is executed
   * @param after is executed after the response is executed
   * @param responseCallback is passed the Execution instance
   */
  private def responseLinkWithId(inProgId: String,
                                 before: () => Unit,
                                 response: Response,
                                 after: () => Unit = () => (),
                                 responseCallback: Execution => Unit = _ => (),
                                 js: () => JsCmd = () => Noop,
                                 ifSuccessful: () => JsCmd = () => Noop
                                  ): NodeSeq = {
    (for (url <- NotNull(response.getThumbnailLocation)) yield {
      <div class="imgThumbnail">
        <a href={Answer.thumbnailProxyUrl(response)} target="preview">
          <div class="image">
            <img class="thumbnail" src={Answer.thumbnailProxyUrl(response)}/>
          </div>
        </a>
        <span class="imgDescription">{response.getDescription}</span>
        <div>
          <lift:comet type="ResponseProgress" name={inProgId}>
            {aClickOnce(S.callOnce(clickShowProgress(before, response, after, inProgId, responseCallback, js, ifSuccessful) _),
            <div class="response">Use</div><span id={Text(inProgId)}/>, List[ElemAttr](("title", "Click for more detail"), CompliancyDetail.buttonClass))}
          </lift:comet>
        </div>
      </div>
    }
      ).getOrElse {
      button(before, response, after, inProgId, responseCallback, js, ifSuccessful)
    }
  }

  def buttonCss(response: Response): CssSel = responseLinkWithIdCss(nextFuncName, () => (), response, () => ())

  def buttonCss(before: () => Unit,
                response: Response,
                after: () => Unit = () => (),
                responseCallback: Execution => Unit = _ => (),
                js: () => JsCmd = () => Noop,
                ifSuccessful: () => JsCmd = () => Noop): CssSel = {
    responseLinkWithIdCss(nextFuncName, before, response, after, responseCallback, js, ifSuccessful)
  }

  /**
   * @param inProgId progress and completion for this response are shown in an area having this ID
   * @param response that should be executed when clicking on this button
   * @param before is executed before the response is executed
   * @param after is executed after the response is executed
   * @param responseCallback is passed the Execution instance
   */
  private def responseLinkWithIdCss(inProgId: String,
                                    before: () => Unit,
                                    response: Response,
                                    after: () => Unit = () => (),
                                    responseCallback: Execution => Unit = _ => (),
                                    js: () => JsCmd = () => Noop,
                                    ifSuccessful: () => JsCmd = () => Noop
                                     ): CssSel = {
    (
      for (url <- Option(response.getThumbnailLocation)) yield {
        ".btn-container [data-lift]" #> btnResponseProgressComet(inProgId) &
          ".btn [onclick]" #> clickOnceCmd(S.callOnce(clickShowProgress(before, response, after, inProgId, responseCallback, js, ifSuccessful) _)) &
          ".btn-thumbnail-show-preview [href]" #> Answer.thumbnailProxyUrl(response) &
          ".btn-thumbnail [src]" #> Answer.thumbnailProxyUrl(response) &
          ".img-description " #> response.getDescription
      }
      ).getOrElse {
      ".btn-container [data-lift]" #> btnResponseProgressComet(inProgId) &
        buttonCss(before, response, after, inProgId, responseCallback, js, ifSuccessful) &
        remove(".btn-thumbnail-container")
    }
  }

  def button(before: () => Unit, response: Response, after: () => Unit, responseCallback: Execution => Unit, js: () => JsCmd, ifSuccessful: () => JsCmd, attrs: ElemAttr*): NodeSeq = {
    button(before, response, after, nextFuncName, responseCallback, js, ifSuccessful, attrs: _*)
  }

  def button(before: () => Unit, calcValue: JsExp, response: Any => Response, description: String, title: String, after: () => Unit, responseCallback: Execution => Unit, js: () => JsCmd, ifSuccessful: () => JsCmd, attrs: ElemAttr*): NodeSeq = {
    button(before, calcValue, response, description, title, after, nextFuncName, responseCallback, js, ifSuccessful, attrs: _*)
  }

  def buttonCss(before: () => Unit, calcValue: JsExp, response: Any => Response, after: () => Unit, responseCallback: Execution => Unit, js: () => JsCmd, ifSuccessful: () => JsCmd): CssSel = {
    val id = nextFuncName
    buttonCss(before, calcValue, response, after, id, responseCallback, js, ifSuccessful) &
      ".btn-container [data-lift]" #> btnResponseProgressComet(id)
  }

  private def clickShowProgress(before: () => Unit, response: Response, after: () => Unit, idForStatusIndicator: String,
                                responseCallback: Execution => Unit, js: () => JsCmd, ifSuccessful: () => JsCmd = () => Noop)(): JsCmd = {
    val actor = S.session.map(_.findComet("ResponseProgress", Full(idForStatusIndicator))) openOr Empty
    actor.foreach(_ ! IfSuccessful(ifSuccessful))
    chooseOnce(before, response, after, idForStatusIndicator, { exec =>
      actor.foreach {
        _ ! exec
      }
      responseCallback(exec)
    }) & js()
  }

  private def button(before: () => Unit,
                     response: Response,
                     after: () => Unit,
                     idForStatusIndicator: String,
                     responseCallback: Execution => Unit,
                     js: () => JsCmd,
                     ifSuccessful: () => JsCmd,
                     attrs: ElemAttr*): NodeSeq = {

    button(clickShowProgress(before, response, after, idForStatusIndicator, responseCallback, js, ifSuccessful) _, response.getTitle, response.getDescription, idForStatusIndicator, attrs: _*)
  }

  private def buttonCss(before: () => Unit, response: Response, after: () => Unit, idForStatusIndicator: String, responseCallback: Execution => Unit, js: () => JsCmd, ifSuccessful: () => JsCmd): CssSel = {
    buttonCss(before, response, after, idForStatusIndicator, responseCallback, js, ifSuccessful, Text(response.getTitle), response.getDescription)
  }

  private def buttonCss(before: () => Unit, response: Response, after: () => Unit, idForStatusIndicator: String, responseCallback: Execution => Unit, js: () => JsCmd, ifSuccessful: () => JsCmd, btnContents: NodeSeq, btnTitle: String): CssSel = {
    buttonCss(clickShowProgress(before, response, after, idForStatusIndicator, responseCallback, js, ifSuccessful) _) &
      ".btn *" #> btnContents &
      ".btn [title]" #> btnTitle
  }

  private def button(before: () => Unit,
                     calcValue: JsExp,
                     response: Any => Response,
                     description: String,
                     title: String,
                     after: () => Unit,
                     idForStatusIndicator: String,
                     responseCallback: Execution => Unit,
                     js: () => JsCmd,
                     ifSuccessful: () => JsCmd,
                     attrs: ElemAttr*): NodeSeq = {

    def callback(data: Any): JsCmd =
      clickShowProgress(before, response(data), after, idForStatusIndicator, responseCallback, js, ifSuccessful)()

    def buttonWithCallback(func: () => JsCmd, content: NodeSeq, tooltip: String, attrs: ElemAttr*): Elem = {
      val onclick: String = SHtml.jsonCall(calcValue, callback _)._2.toJsCmd
      attrs.foldLeft(
        <button onclick={onclick} class="btn btn-primary" title={tooltip}>{content}</button>
      )((elem, attr) => attr(elem))
    }

    button(buttonWithCallback _, () => Noop, title, description, Some(idForStatusIndicator), attrs: _*)
  }

  private def buttonCss(before: () => Unit, calcValue: JsExp, response: Any => Response, after: () => Unit, idForStatusIndicator: String, responseCallback: Execution => Unit, js: () => JsCmd, ifSuccessful: () => JsCmd): CssSel = {

    def callback(data: Any): JsCmd =
      clickShowProgress(before, response(data), after, idForStatusIndicator, responseCallback, js, ifSuccessful)()

    def buttonJsonCall(func: () => JsCmd): JsExp = {
      SHtml.jsonCall(calcValue, callback _)._2
    }
    buttonCss((func: () => JsCmd) => (buttonJsonCall(func): JsCmd), () => Noop)
  }

  /**
   * A button that executes jsFunc when it is clicked.
   * @param label of the button
   * @param tooltip of the button
   */
  def button(jsFunc: () => JsCmd, label: String, tooltip: String, attrs: ElemAttr*): NodeSeq = {
    button(buttonLink _, jsFunc, label, tooltip, None, attrs: _*)
  }

  /**
   * A button that executes jsFunc when it is clicked.
   * @param label of the button
   * @param tooltip of the button
   */
  def button(jsFunc: () => JsCmd, label: String, tooltip: String, inProgId: String, attrs: ElemAttr*): NodeSeq = {
    button(buttonLink _, jsFunc, label, tooltip, Some(inProgId), attrs: _*)
  }

  private def buttonCss(jsFunc: () => JsCmd): CssSel = {
    buttonCss(buttonLinkCss _, jsFunc)
  }

  private def button(buttonGenerator: (() => JsCmd, NodeSeq, String, ElemAttr*) => NodeSeq, jsFunc: () => JsCmd, label: String, tooltip: String, inProgId: Option[String], attrs: ElemAttr*): NodeSeq = {
    val body = <div class="response">{label}</div> ++ {
      inProgId.map { id =>
        <span id={Text(id)}/>
      }
    }
    inProgId.map { id =>
      <lift:comet type="ResponseProgress" name={id}>
    {buttonGenerator(jsFunc, body, tooltip, attrs: _*)}
    </lift:comet>
    }.getOrElse {
      buttonGenerator(jsFunc, body, tooltip, attrs: _*)
    }
  }

  private def btnResponseProgressComet(id: String) = s"comet?type=ResponseProgress&amp;name=$id"

  private def buttonCss(buttonGenerator: (() => JsCmd) => JsCmd, jsFunc: () => JsCmd) = {
    ".btn [onclick]" #> buttonGenerator(jsFunc)
  }

  private def btnId(id: String) = "btn-" + id

  def buttonLink(jsFunc: () => JsCmd, body: NodeSeq, tooltip: String, attrs: ElemAttr*): Elem = {
    aClickOnce(jsFunc, body,
      List[ElemAttr](("title", tooltip), CompliancyDetail.buttonClass) ++ attrs
    )
  }

  def buttonLinkCss(jsFunc: () => JsCmd): JsCmd = clickOnceCmd(jsFunc)

  /**
   * Executes the response asynchronously.
   *
   * @param idForStatusIndicator progress is shown at this id.
   */
  def chooseOnce(before: () => Unit, response: Response, after: () => Unit = () => (), idForStatusIndicator: String, responseCallback: Execution => Unit = _ => ()): JsCmd = {
    Responses.execResponseAsync(before, response, after, responseCallback)
    // Show spinner whilst waiting for the completion
    CompliancyDetail.showInProgress(idForStatusIndicator)
  }

  /**
   * Executes the response asynchronously without showing progress.
   */
  def chooseOnceDontShowProgress(before: () => Unit, response: Response, after: () => Unit = () => (), idForStatusIndicator: String, responseCallback: Execution => Unit = _ => ()): JsCmd = {
    Responses.execResponseAsync(before, response, after, responseCallback)
    Noop
  }

  def refreshUntaggedButton(before: () => Unit, response: Response, after: () => Unit = () => (), responseCallback: Execution => Unit = _ => (), js: () => JsCmd = () => Noop): CssSel = {
    val inProgId = nextFuncName

    ".btn-container [data-lift]" #> btnResponseProgressComet(inProgId) &
    buttonCss(before, response, after, inProgId, responseCallback, js, () => Noop,
      new Group(<i class="fa fa-refresh fa-fw"></i> :: Text(response.getTitle) :: Nil), response.getDescription)

  }

  def cometThumbnail(response: Response, executionResultHandler: Execution => JsCmd): CssSel = {
    ".btn [onclick]" #> ajaxInvoke(() => Responses.execResponse(() => (), response, () => (), executionResultHandler)) &
      ".btn-thumbnail-show-preview [href]" #> Answer.thumbnailProxyUrl(response) &
      ".btn-thumbnail [src]" #> Answer.thumbnailProxyUrl(response) &
      ".img-description " #> response.getDescription
  }

}
