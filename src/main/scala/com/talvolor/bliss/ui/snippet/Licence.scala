package com.talvolor.bliss.ui.snippet

import net.liftweb.common._
import net.liftweb.http.S
import net.liftweb.http.SHtml
import net.liftweb.util.Helpers._
import net.liftweb.util.ClearClearable
import scala.xml.{NodeSeq, Text}
import com.talvolor.bliss.ui.model.{LicenceStore, Platform,PolicyCommandExecutor}
import com.talvolor.bliss.ui.util.Loggable
import com.talvolor.bliss.licence.LicenceException

class Licence extends Loggable {

  def remainingFixes(html: NodeSeq): NodeSeq = {
    scala.xml.Text(LicenceStore.remainingLicences)
  }

  def runOutLicencesBanner(html: NodeSeq): NodeSeq = {
    LicenceStore.remainingLicences match {
      case "\u221e"           => scala.xml.Text("")
      case LicencesAreLeft(n) => scala.xml.Text("")
      case _                  => html
    }
  }
  
  /**
   * Binding for the outstanding commands banner
   */
  def showIfOutstandingCommands = {
    if(outstandingCommands.isEmpty) "div" #> ClearClearable
    else  {
           ".outstanding-commands-count" #> outstandingCommands.length &
           ".outstanding-command-desc *" #> outstandingCommands.take(3).map(_.toString)
    }
  }

  def runOutInstall = {
    val compliancy = SelectedCompliancy.is
    bindForm(Licence.checkAndSave)
  }

  def install = {
    bindForm(Licence.checkAndSave)
  }

  def bindForm(submitFunction: Box[String] => Any) = {
    var newLicence: Box[String] = Empty

    ".fixes-code" #> SHtml.textarea("", { typedLicence => newLicence = Full(typedLicence) },  "rows"->"3") &
      ":submit" #> SHtml.submit("Install", () => submitFunction(newLicence),  "class" -> "btn btn-primary")
  }

  lazy val perFixLicence = Licence.findLicence("500extrafixes")
  
  lazy val unlimitedLicence = Licence.findLicence("unlimitedfixes")

  def perFixTitle(html: NodeSeq) = Text((perFixLicence \ "@title").text)

  def perFixCost(html: NodeSeq) = Text((perFixLicence \ "@cost").text)

  def perFixLink(html: NodeSeq): NodeSeq = (perFixLicence \ "link").head.child

  def unlimitedFixesTitle(html: NodeSeq) = Text((unlimitedLicence \ "@title").text)

  def unlimitedFixesCost(html: NodeSeq) = Text((unlimitedLicence \ "@cost").text)
  
  def unlimitedFixesLink(html: NodeSeq): NodeSeq = (unlimitedLicence \ "link").head.child

  /**
   * Matches a remaining licence count that is above zero.
   */
  object LicencesAreLeft {
    def unapply(licences: String): Option[String] = {
      if (licences.toInt > 0) Some(licences) else None
    }
  }

  private def outstandingCommands = PolicyCommandExecutor.deferredCommands
}

object Licence {
  def checkAndSave(newLicence: Box[String]) = {
    try {
      installLicence(newLicence)
    } catch {
      case e: LicenceException => S.error("installed-licence-notice", "The licence code was not accepted: " + e.getMessage)
        S.redirectTo(S.uri)
    }
    noticeLicenceInstalled
    S.redirectTo("/")
  }

  def installLicence(newLicence: Box[String]) = {
    newLicence.foreach(licenceString => LicenceStore.install(licenceString))
    if (!PolicyCommandExecutor.deferredCommands.isEmpty) {
      PolicyCommandExecutor.clearDeferred
      Platform.rescan
    }
  }

  private def noticeLicenceInstalled = S.notice("installed-licence-notice", "Licence installed successfully! Thank you very much.")

  def findLicence(id:String) = {
    val licenceOption = Licences.all.find { node => (node\\"@id").text==id}
    
    licenceOption match {
      case None => <licence title={id+" not found"} cost="" description="">
        <link>
          Check bliss has a connection to the Internet, or buy online at<a href="http://vendor.example">http://vendor.example</a>
        </link>
      </licence>
      case Some(licence) => licence  
    }
  }
  
}
