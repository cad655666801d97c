/*
 * Sets up the development build. It binds the development version and a fixed updater instance,
 * then installs the online and UI modules, which supply the other bindings.
 */
package com.talvolor.bliss.main

import com.talvolor.bliss.platform.model.{Updater, Version}
import com.talvolor.bliss.platform2.NullUpdater
import com.google.inject.AbstractModule
import net.codingwell.scalaguice.ScalaModule

class DevelopmentModule extends AbstractModule with ScalaModule {
	override def configure(): Unit = {
		bind[Version].toInstance(Version.DEVELOPMENT)
		bind[Updater].toInstance(NullUpdater.INSTANCE)

		install(new OnlineModule)
		install(new UiModule())
	}
}
