package com.talvolor.bliss.main

import com.talvolor.bliss.platform.model.{Updater, Version}
import com.talvolor.bliss.platform2.NullUpdater
import com.google.inject.AbstractModule
import net.codingwell.scalaguice.ScalaModule

/** The development bindings with an information source that needs no network.
	*/
class OfflineDevelopmentModule extends AbstractModule with ScalaModule {
	override def configure(): Unit = {
		bind[Version].toInstance(Version.DEVELOPMENT)
		bind[Updater].toInstance(NullUpdater.INSTANCE)

		install(new OfflineModule)
		install(new UiModule())
	}
}
