package com.talvolor.bliss.main

/**
 * Main for offline development.
 */
object OfflineMain extends MainBase(new OfflineDevelopmentModule)
