package com.talvolor.bliss.main

import com.talvolor.bliss.platform.model.{Updater, Version}
import com.talvolor.bliss.update.getdown.GetdownUpdater
import com.google.inject.AbstractModule
import net.codingwell.scalaguice.ScalaModule

/** Bindings of an installed program: the version read from the install (`bliss.appdir`), and the
	* updater that offers the update server's version (`bliss.update.url`).
	*/
class ProductionModule extends AbstractModule with ScalaModule {
	override def configure(): Unit = {
		val updater = GetdownUpdater(getProvider(classOf[Shutdowner]))
		bind[Version].toInstance(updater.currentVersion)
		bind[Updater].toInstance(updater)

		install(new OnlineModule)
		install(new UiModule())
	}
}
