/*
 * Holds the Guice bindings for the UI layer. It installs the platform module first, then binds the
 * UI location supplier, the UI and debug ports, and a factory that turns a URL and HTTP
 * configuration into a cover art location. The UI port is resolved once from a system property or
 * the config file, and the debug port is always one above it.
 */
package com.talvolor.bliss.main

import java.io.File
import java.net.URL
import java.util.function.Supplier

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.talvolor.bliss.client.PlatformConfig
import com.talvolor.bliss.model.CoverArtLocation
import com.talvolor.bliss.platform.Ports
import com.talvolor.bliss.platform.Ports.{DebugPort, UiPort}
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocations
import com.talvolor.bliss.policy.coverart.lookup.onemusicapi.OneMusicApiImageCoverArtLocation
import com.talvolor.scala.ScalaOptional
import com.talvolor.util.Tuple
import com.google.common.base.Function
import com.google.common.primitives.Ints
import com.google.inject.AbstractModule
import net.codingwell.scalaguice.ScalaModule
import org.apache.commons.lang3.StringUtils

/** Bindings for UI. I.e. Providing music-policy and other similar stuff will be handled by [[PlatformModule]]
	*/
class UiModule extends AbstractModule with ScalaModule {
	/**
	 * Finds the UI through a marker resource on the classpath: it takes that resource's parent
	 * directory and strips trailing '!' characters. For example, a getFile of
	 * "file:/x/app.jar!/ui-locator-20180213" has the parent "file:/x/app.jar!", which becomes
	 * "file:/x/app.jar".
	 */
	val DefaultWarSupplier: Supplier[String] = new Supplier[String] {
		override def get: String = {
			val resource = getClass.getResource("/ui-locator-20180213")
			val pathToIndex = resource.getFile
			StringUtils.stripEnd(new File(pathToIndex).getParent, "!")
		}
	}

	/**
	 * This lazy value is first evaluated in configure. If the system property is set to "4000",
	 * the port is 4000 whatever the config file says. A property that doesn't parse, such as
	 * "abc", falls back to 3220, not to the config file value.
	 */
	lazy val uiPort: Int = {
		// a system property wins over the config file
		val optPort = (Option(System.getProperty("bliss.ui.port")), PlatformConfig.getProperty("ui.port")) match {
			case (Some(sysPropPort), _) =>
				Some(sysPropPort)
			case (_, configFilePort) =>
				ScalaOptional.toScala(configFilePort)
		}

		optPort
			.flatMap(p => Option(Ints.tryParse(p)).map(_.toInt))
			.getOrElse(3220)
	}

	/** configures [[CoverArtLocation]] depending on location */
	val omaCal: Function[Tuple[URL, HttpClientConfiguration], CoverArtLocation] = new Function[Tuple[URL, HttpClientConfiguration], CoverArtLocation] {
		// URLs whose host name contains onemusicapi.com get the OneMusicApi cached location; all
		// other URLs get the generic caching location.
		override def apply(in: Tuple[URL, HttpClientConfiguration]): CoverArtLocation =
			if (in.a.getHost.contains("onemusicapi.com")) {
				OneMusicApiImageCoverArtLocation.cached(in.a.toURI, in.b)
			} else {
				CoverArtLocations.createCacheing(in.a, in.b)
			}
	}

	override def configure() = {
		install(new PlatformModule)

		// The debug port is derived from the UI port, so the default 3220 gives a debug port of
		// 3221.
		val ports = Ports.uiPort(uiPort).debugPort(uiPort + 1)
		bind[Supplier[String]].toInstance(DefaultWarSupplier)

		bind[Ports].toInstance(ports)
		bind[Int].annotatedWith[UiPort].toInstance(ports.uiPort)
		bind[Int].annotatedWith[DebugPort].toInstance(ports.debugPort)

		bind[Function[Tuple[URL, HttpClientConfiguration], CoverArtLocation]]
			.toInstance(omaCal)
	}
}
