/*
 * Wraps a node's single string identifier; two instances are equal exactly when their identifiers
 * match.
 */
package com.talvolor.bliss.online.untaggeddb.dto

case class UntaggedNode(identifier: String)
