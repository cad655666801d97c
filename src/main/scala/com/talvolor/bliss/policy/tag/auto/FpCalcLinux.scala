package com.talvolor.bliss.policy.tag.auto

import java.net.URL
import java.nio.file.Paths

object FpCalcLinuxNotX86 extends FpCalc {
  val sourceBinary = None

  // Looks in the same install locations as the 64-bit build
  override def loadFromPlatform: Option[URL] = FpCalcLinux_x86_64.loadFromPlatform
}
object FpCalcLinux_x86_32 extends FpCalc {
  val sourceBinary = Some("fpcalc_linux")

  // Looks in the same install locations as the 64-bit build
  override def loadFromPlatform: Option[URL] = FpCalcLinux_x86_64.loadFromPlatform
}
object FpCalcLinux_x86_64 extends FpCalc {
  val sourceBinary = Some("fpcalc_linux64")

  /**
   * The 32-bit and other-architecture Linux objects delegate here, so changing these paths changes
   * where all three look for fpcalc.
   */
  override def loadFromPlatform: Option[URL] =
    AudioFingerprint
      .findExecutable(List("/usr/local/bin/fpcalc", "/usr/bin/fpcalc"))
      .map(Paths.get(_))
      .map(_.toUri.toURL)

}
