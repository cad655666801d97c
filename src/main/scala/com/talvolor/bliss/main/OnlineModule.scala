/*
 * Points every injected information source at the OneMusicApi implementation. The development
 * module installs this module so the UI and platform can look up online music data.
 */
package com.talvolor.bliss.main

import com.talvolor.bliss.music.info.InformationSource
import com.talvolor.bliss.music.info.onemusicapi.OneMusicApiInformationSource
import com.google.inject.AbstractModule
import net.codingwell.scalaguice.ScalaModule

class OnlineModule extends AbstractModule with ScalaModule {
	override def configure(): Unit = {
		bind[InformationSource].to[OneMusicApiInformationSource]
	}
}
