package com.talvolor.bliss.ui.comet

import java.net.{CookieHandler, CookieManager, HttpURLConnection, URL, URLEncoder}
import java.nio.charset.StandardCharsets

import com.google.common.io.ByteStreams
import com.talvolor.bliss.charge.standin.ChargeStandIn
import com.talvolor.bliss.main.{DevelopmentModule, MainBase}
import com.talvolor.bliss.music.policy.ScannedLibrary
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{AfterClass, BeforeClass, Test}

import scala.collection.mutable

/**
 * A purchase on the licence page as the program's start serves it, for a buyer whom the charge
 * stand-in locates in Germany.
 */
class StripePurchaseTest {
  import StripePurchaseTest._

  @Test
  def anEuPurchaseReachesTheChargeStandInAndEndsUnpaid(): Unit = {
    val page = get("/licence")
    assertTrue(page.contains("<option selected=\"selected\" value=\"DE\">"))
    // Finds the first place where `of` matches and returns the name attribute that follows it
    // within the same tag, because [^>]*? can't cross a '>'. So `of` must appear before name="..."
    // in the tag text.
    def name(of: String) = (of + "[^>]*? name=\"([^\"]+)\"").r.findFirstMatchIn(page).get.group(1)
    // Group 1 is the radio group's generated name and group 2 the preselected value, which is sent
    // back unchanged.
    val radio = "checked=\"checked\" type=\"radio\" name=\"([^\"]+)\" value=\"([^\"]+)\"".r.findFirstMatchIn(page).get
    val form = Seq(name("purchaser-email") -> "buyer@example.org", radio.group(1) -> radio.group(2),
      name("type=\"checkbox\"") -> "true", name("id=\"billing-address\"") -> "1 Hauptstrasse, Berlin",
      name("id=\"billing-country\"") -> "DE", name("Card token</label> <input") -> "tok_card")
    // The suffix is appended raw as the last pair of the body, after the URL-encoded fields.
    val submit = "lift_uriSuffix = '([^']+)'".r.findFirstMatchIn(page).get.group(1)
    val liftPage = "lift_page = \"([^\"]+)\"".r.findFirstMatchIn(page).get.group(1)
    // The body looks like "<email field>=buyer%40example.org&...&<token field>=tok_card&" followed
    // by the suffix.
    post("/ajax_request/" + liftPage + "-00/", form.map { case (k, v) => k + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("", "&", "&" + submit))

    // The comet sends the outcome with its next update; every update brings the comets' new versions.
    val session = "/comet_request/([^/]+)/cometAjax.js".r.findFirstMatchIn(page).get.group(1)
    // Seeds the map from each "name": number pair after lift_toWatch in the page. Each poll sends
    // these pairs as its query, and each update replaces them with the versions it reports.
    val versions = mutable.Map("\"(\\w+)\": (\\d+)".r.findAllMatchIn(page.substring(page.indexOf("lift_toWatch"))).map(m => m.group(1) -> m.group(2)).toSeq: _*)
    var update = ""
    var polls = 0
    // Stops after at most five polls. If none contains payment-errors, the assertion below fails
    // and shows the last update as its message.
    while (!update.contains("payment-errors") && polls < 5) {
      polls += 1
      update = get("/comet_request/1/" + session + "/" + liftPage + "?" + versions.map { case (k, v) => k + "=" + v }.mkString("&"))
      "lift_toWatch\\['(\\w+)'\\] = '(\\d+)'".r.findAllMatchIn(update).foreach(m => versions(m.group(1)) = m.group(2))
    }
    assertTrue(update, update.contains("Your card was not charged: payment was not received"))
  }
}

object StripePurchaseTest {
  /**
   * Lazy, so the property is read at the first request. toInt throws if the property is missing or
   * not a number.
   */
  private lazy val port = System.getProperty("bliss.ui.port").toInt
  private var main: MainBase = _

  @BeforeClass
  def start(): Unit = {
    ScannedLibrary.inTemporaryWorkingDirectory()
    val standIn = new ChargeStandIn(0, "DE").start()
    System.setProperty("bliss.licenceUrl", standIn.getLicenceUrl)
    System.setProperty("bliss.externalIpUrl", "http://localhost:" + standIn.getPort + "/ip")
    System.setProperty("bliss.geoLocationCountryUrl", "http://localhost:" + standIn.getPort + "/country")
    // HttpURLConnection uses this default handler, so the session cookie from the first get is
    // sent with the post and the comet polls.
    CookieHandler.setDefault(new CookieManager)

    main = new MainBase(new DevelopmentModule) {}
    main.start()
  }

  @AfterClass
  def stop(): Unit = main.stop()

  private def get(path: String): String = read(connection(path))

  private def post(path: String, form: String): String = {
    val c = connection(path)
    c.setDoOutput(true)
    c.getOutputStream.write(form.getBytes(StandardCharsets.UTF_8))
    read(c)
  }

  private def connection(path: String) =
    new URL("http://127.0.0.1:" + port + path).openConnection.asInstanceOf[HttpURLConnection]

  private def read(c: HttpURLConnection): String = {
    // Any status other than 200 fails the test with the URL as its message, before the body is
    // read.
    assertEquals(c.getURL.toString, 200, c.getResponseCode)
    new String(ByteStreams.toByteArray(c.getInputStream), StandardCharsets.UTF_8)
  }
}
