package com.talvolor.bliss.music.info

/**
  * Acoustidの機能にアクセスするパッケージ
  */
package object acoustid {
  /**
    * Acoustid APIのクライアントキー
    */
  val CLIENT_KEY = "YOUR_ACOUSTID_CLIENT_KEY"
}
