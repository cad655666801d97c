package com.talvolor.bliss.ui.comet

import java.io.{DataOutputStream, IOException}
import java.net.{HttpURLConnection, URL}

import com.talvolor.bliss.charge.api.ChargeResult
import com.talvolor.bliss.platform.util.NetUtils
import com.talvolor.bliss.ui.snippet.Licence
import com.talvolor.bliss.ui.util.JqUtil
import com.talvolor.util.UrlUtils
import com.google.gson.Gson
import net.liftweb.common._
import net.liftweb.http._
import net.liftweb.http.SHtml._
import net.liftweb.http.js.JsCmds._
import net.liftweb.http.js.jquery.JqJE
import net.liftweb.util.Helpers._
import org.apache.commons.io.IOUtils

import scala.xml.Node

object StripePurchase
{

}

class StripePurchase extends CometActor with Loggable
{
	override def lifespan = Full(10.seconds)

	lazy val perFixLicence = Licence.findLicence("500extrafixes")
	lazy val unlimitedLicence = Licence.findLicence("unlimitedfixes")

	var licenceUrl: Box[String] = Empty
	var licenceId: Box[String] = Empty

	var email: Box[String] = Empty
	var inEu: Box[Boolean] = Empty
	var billingAddress: Box[String] = Empty
	var billingCountry: Box[String] = Empty

	private val UkCountryCode = "GB"
	private val UkCountryDesc = "United Kingdom"
	private val EuCountryCodes = List(
		"AT",
		"BE",
		"BG",
		"HR",
		"CY",
		"CZ",
		"DK",
		"EE",
		"FI",
		"FR",
		"DE",
		"EL",
		"HU",
		"IE",
		"IT",
		"LV",
		"LT",
		"LU",
		"MT",
		"NL",
		"PL",
		"PT",
		"RO",
		"SK",
		"SI",
		"ES",
		"SE",
		UkCountryCode)
	private val EuCountryDescs = List(
		"Austria",
		"Belgium",
		"Bulgaria",
		"Croatia",
		"Republic of Cyprus",
		"Czech Republic",
		"Denmark",
		"Estonia",
		"Finland",
		"France",
		"Germany",
		"Greece",
		"Hungary",
		"Ireland",
		"Italy",
		"Latvia",
		"Lithuania",
		"Luxembourg",
		"Malta",
		"Netherlands",
		"Poland",
		"Portugal",
		"Romania",
		"Slovak Republic",
		"Slovenia",
		"Spain",
		"Sweden",
		UkCountryDesc)

	private val EuCountryCodeDescs = EuCountryCodes.zip(EuCountryDescs)
	private val EuCountryCodeDescsExclUk = EuCountryCodeDescs.filter(_._1 != UkCountryCode)

	private lazy val geoLocCountry = {
		try {
			Some(NetUtils.getGeoLocationCountry)
		} catch {
			case e: IOException => logger.warn("Failed to lookup geo location, will assume not in the EU", e); None
		}
	}
	private lazy val isInEuExclUk = geoLocCountry.map(EuCountryCodes.filterNot(_ == UkCountryCode).contains(_)).getOrElse(false)

	def render: RenderOut =
	{
		val radioButtons = radioElem(List(perFixLicence, unlimitedLicence), Full(unlimitedLicence))(chosenLicence)

		(".purchaser-email" #> text("", s => email = Full(s), "type" -> "email")) &
			(".licenceChoice *" #> radioButtons.items.zipWithIndex.map {
				case (radioItem, _) => <label class="inline">
              {radioItem.xhtml}&nbsp;{(radioItem.key \ "@title").text + " (" + (radioItem.key \ "@cost").text + ")"}
            </label>
			}) &
			"#in-eu" #> checkbox(isInEuExclUk, b => inEu = Full(b)) &
			"#control-billing-address [style]" #> (if (isInEuExclUk) "" else "display:none") &
			"#billing-address" #> textarea("", addr => billingAddress = Full(addr), "rows" -> "5") &
			"#billing-country" #> select(EuCountryCodeDescsExclUk, if (isInEuExclUk) geoLocCountry else Empty, country => billingCountry = Full(country)) &
			".stripeToken" #> text("",
				token => submitAndInstallCode(token),
				"data-name" -> "stripeToken") &
			"type=submit" #> ajaxSubmit("Buy fixes", () => Noop)
	}

	def submitAndInstallCode(token: String)
	{
		logger.debug("Beginning submission of card token")

		def didntSupplyAddress()
		{
			val msg = "You selected you were in the EU but didn't provide a billing address. " +
				"This information is required under EU law. Please enter your billing address and try again."
			logger.error(msg)
			error("payment-errors", msg)
			// a comet's notices reach the page with its next update
			partialUpdate(Noop)
		}

		def submitTokenForCharge(tok: String, email: String) =
		{
			val url = new URL(licenceUrl.open_!)
			val conn = url.openConnection().asInstanceOf[HttpURLConnection]
			conn.setDoInput(true)
			conn.setDoOutput(true)
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setUseCaches(false);
			val out = new DataOutputStream(conn.getOutputStream)
			out.writeBytes("stripeToken=" +
				UrlUtils.encodeQuietly(tok) +
				"&email=" + UrlUtils.encodeQuietly(email) +
				((inEu, billingAddress, billingCountry) match {
					case (Full(true), Full(addr), Full(country)) => {
						"&inEu=true&billingAddress=" + UrlUtils.encodeQuietly(addr) +
							"&billingCountry=" + UrlUtils.encodeQuietly(country) +
							"&ipAddress=" + UrlUtils.encodeQuietly(NetUtils.getExternalIpAddress)
					}
					case (Full(true), Full(_), Empty) | (Full(true), Empty, Full(_)) | (Full(true), Empty, Empty) =>
					{
						// unreachable: these combinations are rejected before charging
						throw new IllegalStateException()
					}
					case _ => ""
				}))
			out.flush()
			out.close()

			val in = (conn.getResponseCode match {
				case 200 => conn.getInputStream
				case _ => conn.getErrorStream
			})
			val reply = IOUtils.toString(in)
			try {
				logger.info("Reply from charging backend: " + reply)
				new Gson().fromJson(reply, classOf[ChargeResult])
			} catch {
				case e: Throwable => logger.error("Failed to charge: " + reply, e); throw e
			} finally {
				in.close()
				conn.disconnect()
			}
		}

		(inEu, billingAddress, billingCountry) match {
			case (Full(true), Empty, Empty) | (Full(true), Empty, Full(_)) | (Full(true), Full(_), Empty) => {
				didntSupplyAddress()
			}
			case (Full(true), Full(addr), Full(country)) if addr.trim.length == 0 || country.trim.length == 0 => {
				didntSupplyAddress()
			}
			case _ => {
				try {
					val result = submitTokenForCharge(token, email.open_!)
					Option(result.success) match {
						case Some(success) => {
							checkAndSave(Full(success.code))
							logger.debug("Completed purchase for " + email + " successfully")
						}
						case _ => {
							Option(result.error) match {
								case Some(errorMsg) => error("payment-errors", errorMsg.toString)
								case _ => error("payment-errors", "Invalid reply from charging backend: " + result)
							}
						}
					}
				} catch {
					case e: IOException => {
						val msg = "Failed to contact website to process payment: " + e.getLocalizedMessage
						logger.error(msg, e)
						error("payment-errors", msg)
					}
				} finally {
					partialUpdate(JqUtil.fadeOut(JqJE.Jq(".buy-fixes-progress")))
				}
			}
		}
	}

	private def checkAndSave(newLicence: Box[String]): Unit =
	{
		Licence.installLicence(newLicence)
		val pageUrl = "http://www.vendor.example/app/sale-" + licenceId.getOrElse("unknown") + ".html"
		notice("installedStripeLicence", <span>Licence installed successfully! Thank you very much.<iframe src={pageUrl} height="0" width="0"/></span>)
		partialUpdate(After(5.seconds, RedirectTo("/")))
	}

	def chosenLicence(chosenLicence: Box[Node]): Unit =
	{
		licenceUrl = Full((chosenLicence.open_! \ "@stripeChargeUrl").text)
		licenceId = Full((chosenLicence.open_! \ "@id").text)
	}
}
