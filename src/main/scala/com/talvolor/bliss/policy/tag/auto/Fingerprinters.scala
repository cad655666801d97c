package com.talvolor.bliss.policy.tag.auto

import java.io.File

import com.talvolor.bliss.platform.storage.StorageNode
import com.google.common.base.Function

/**
 * Fingerprints a storage node's file; None on an OS without fpcalc.
 */
object StorageNodeFingerprinter extends Function[StorageNode, Option[AudioFingerprint[StorageNode]]] {
  override def apply(node: StorageNode): Option[AudioFingerprint[StorageNode]] = AudioFingerprint(node)
}

/**
 * Fingerprints a file; None on an OS without fpcalc.
 */
object FileFingerprinter extends Function[File, Option[AudioFingerprint[File]]] {
  override def apply(file: File): Option[AudioFingerprint[File]] = AudioFingerprint(file)
}
