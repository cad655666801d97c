package com.talvolor.bliss.main

/**
 * Main entry point of application
 */
object Main extends MainBase(new ProductionModule)
