package com.talvolor.bliss.ui.model

import com.talvolor.bliss.platform.model.Updater.UpdateListener
import com.talvolor.bliss.platform.model.{Updater => BlissUpdater, Version}

object Updater {

    /**
     * Looked up on each call in the servlet context that BlissUi set up.
     */
    private def updater = Context.get[BlissUpdater](Context.UPDATER_CONTEXT_ATTRIBUTE).openOrThrowException("No updater in the servlet context")

    def currentVersion:Version = updater.currentVersion

    def availableVersion: Version = updater.availableVersion

    def update(listener: UpdateListener): Unit = {
        updater.updateTo(availableVersion, listener)
    }
}
