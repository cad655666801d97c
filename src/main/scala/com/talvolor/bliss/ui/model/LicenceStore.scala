/*
 * Keeps the currently registered PerFixLicenceStore in a mutable Box, set by storeAdded and
 * cleared by storeRemoved, and answers licence queries through it, with fixed fallbacks when no
 * store is registered.
 */
package com.talvolor.bliss.ui.model

import com.talvolor.bliss.licence.PerFixLicenceStore
import net.liftweb.common.{Full, Empty, Box}
import org.apache.commons.codec.binary.Base64

object LicenceStore {

  object LicenceStoreType extends Enumeration {
    val Trial = Value
    val Prepay = Value
    val Unlimited = Value
  }

  var licenceStore: Box[PerFixLicenceStore] = Empty

  def storeAdded(store: PerFixLicenceStore) {
    licenceStore = Full(store)
  }

  def storeRemoved(store: PerFixLicenceStore) = {
    // Clears whatever store is held, whichever store is passed in.
    licenceStore = Empty
  }

  def remainingLicences : String = licenceStore.map(_ remainingFixesAsString).toOption.getOrElse("0")

  /**
   * Returns "?" without decoding anything when no store is registered.
   */
  def install(code: String) = licenceStore.map(_ addFixLicence(Base64.decodeBase64(code))).toOption.getOrElse("?")

  def licenceStoreType : Box[PerFixLicenceStore.LicenceType] = licenceStore.map(_.getLicenceType)


}
