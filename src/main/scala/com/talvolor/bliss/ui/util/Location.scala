/*
 * Finds the country with a network geolocation lookup, run once on first use and then cached, and
 * maps it to a lowercase currency code; an IOException leaves it None.
 */
package com.talvolor.bliss.ui.util

import java.io.IOException

object Location extends Loggable {
  lazy val geoLocCountry = {
    import com.talvolor.bliss.platform.util.NetUtils
    try {
      Some(NetUtils.getGeoLocationCountry)
    } catch {
      case _: IOException =>
        None
    }
  }

  def currencyForGeoLocCountry: Option[String] =
    geoLocCountry.map { countryCode => currencyFor(countryCode) }

  def currencyFor(countryCode: String): String = countryCode match {
    case "GB" => "gbp"
    case "AT" | "BE" | "CY" | "EE" | "FI" | "FR" | "DE" | "GR" | "IE" | "IT" | "LV" | "LT" | "LU" | "MT" | "NL" | "PT" | "SK" | "SI" | "ES" => "eur"
    // Any other code, such as "US" or "CH", gives "usd".
    case _ => "usd"
  }
}
