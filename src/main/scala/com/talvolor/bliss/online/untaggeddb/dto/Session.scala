/*
 * Holds a session as one uuid string; two instances are equal exactly when their uuids match.
 */
package com.talvolor.bliss.online.untaggeddb.dto

case class DataSession(uuid: String)
