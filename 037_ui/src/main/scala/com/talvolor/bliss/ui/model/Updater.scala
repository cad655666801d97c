package com.talvolor.bliss.ui.model

import com.talvolor.bliss.platform.model.Updater.UpdateListener
import com.talvolor.bliss.platform.model.{Updater => BlissUpdater, Version}

object Updater {

    /**
     * Looked up on each call, so every method uses the currently registered service.
     */
    private def updater = OsgiService.getService(classOf[BlissUpdater])

    def currentVersion:Version = updater.currentVersion

    def availableVersion: Version = updater.availableVersion

    def update(listener: UpdateListener): Unit = {
        updater.updateTo(availableVersion, listener)
    }
}
