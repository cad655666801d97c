package com.talvolor.bliss.main

/**
 * Main for eclipse. Only for dev.
 */
object EclipseMain extends MainBase(new DevelopmentModule)
