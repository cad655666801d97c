package com.talvolor.bliss.main

import com.talvolor.bliss.platform.model.{Updater, Version}
import com.talvolor.bliss.platform2.NullUpdater
import com.google.inject.AbstractModule
import net.codingwell.scalaguice.ScalaModule

/** Bindings of an installed program. Until the installed version and its updater are read from the
	* install, it runs as the development version without updates.
	*/
class ProductionModule extends AbstractModule with ScalaModule {
	override def configure(): Unit = {
		bind[Version].toInstance(Version.DEVELOPMENT)
		bind[Updater].toInstance(NullUpdater.INSTANCE)

		install(new OnlineModule)
		install(new UiModule())
	}
}
