/*
 * Downloads the licence catalogue once, on first use, from the bliss.licenceUrl property or a
 * default URL, parses it without external entities or DTDs, and yields every licence element.
 */
package com.talvolor.bliss.ui.snippet

import scala.xml.NodeSeq

import javax.xml.parsers.SAXParserFactory
import java.net.URI

object Licences {
  val LICENCE_URL: String = System.getProperty("bliss.licenceUrl", "http://vendor.example/licences/licences.xml")
  /**
   * Being lazy, a failed fetch is never retried; the empty result is kept.
   */
  lazy val all = {
    try {
      val urlToLicenceFile = new URI(LICENCE_URL).toURL
      val is = urlToLicenceFile.openStream()
      // Parser that does not resolve external entities or DTDs
      val parserFactory = SAXParserFactory.newInstance()
      parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      val doc = scala.xml.XML.withSAXParser(parserFactory.newSAXParser()).load(is)
      doc\\"licences"\\"licence"
      } catch {
        // Any network or parse error is printed and becomes an empty sequence.
        case e : Throwable => e.printStackTrace()
        NodeSeq.Empty
      }
   }
}
