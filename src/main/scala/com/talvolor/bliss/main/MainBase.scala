/*
 * Builds a Guice injector from the given module and brings the program up in a fixed order:
 * licence and configuration, the client on the saved libraries, the periodic monitors, the web UI,
 * the debug server, the shutdown monitor and the tray. What start made is kept in running, and
 * stop reads it to close the tray and shutdown monitor first, then the UI and debug server, and
 * the client last under a time limit. shutdown, which the injector also hands out as the
 * Shutdowner, stops and then exits the JVM.
 */
package com.talvolor.bliss.main

import java.io.File
import java.lang.management.ManagementFactory
import java.util.concurrent.{Callable, Executors, TimeUnit}

import com.talvolor.bliss.analytics.Analytics
import com.talvolor.bliss.api.{ShutdownMonitor => ApiShutdownMonitor}
import com.talvolor.bliss.client.{Client, PlatformState}
import com.talvolor.bliss.client.impl.ConfigurationClientImpl
import com.talvolor.bliss.licence.{LicenceAlreadyAddedException, LicenceException, PerFixLicenceStore}
import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider
import com.talvolor.bliss.music.policy.config.ConfigFileLocator
import com.talvolor.bliss.platform.model.Version
import com.talvolor.bliss.ui.boot.BlissUi
import com.talvolor.bliss.ui.systemtray.SystemTray
import com.talvolor.bliss.web.debug.BlissDebug
import com.talvolor.util.{MemoryUtils, ThreadFactories}
import com.google.common.util.concurrent.SimpleTimeLimiter
import com.google.inject.{AbstractModule, Guice, Module}
import org.apache.commons.codec.binary.Base64
import org.apache.log4j.Logger

import scala.collection.JavaConverters._

/** Starts the program on the bindings of the given module: the client on the saved music library,
	* the web UI, the debug server, the shutdown listener and the tray. shutdown() stops them all and
	* exits.
	*/
abstract class MainBase(module: Module) extends Platform with Shutdowner {
	private val LOG = Logger.getLogger(classOf[MainBase])
	/**
	 * The millisecond clock at creation without its first two digits; it names this run's heap
	 * dumps, so the one-dump-per-run check only sees dumps of this run.
	 */
	private val SessionId = System.currentTimeMillis.toString.substring(2)

	/**
	 * One daemon thread runs both monitor tasks, so they never run at the same time and don't keep
	 * the JVM alive.
	 */
	private val monitorScheduler = Executors.newSingleThreadScheduledExecutor(ThreadFactories.daemonWithNameFormat("periodic monitor"))

	/**
	 * Volatile so that a stop on another thread sees what start set.
	 */
	@volatile private var running: Option[Running] = None

	/** What a start brought up. */
	private case class Running(client: Client, blissUi: BlissUi, blissDebug: BlissDebug,
														 shutdownMonitor: ApiShutdownMonitor, systemTray: SystemTray)

	def main(args: Array[String]): Unit = start()

	def start(): Unit = {
		// Read before the injector is built: building it creates the configuration files.
		val firstUse = !new ConfigFileLocator().hasConfiguration
		// The extra module binds Shutdowner to this object, which ProductionModule's updater
		// reaches through getProvider; GuavaSupplierModule turns the bound java suppliers into
		// Guava ones.
		val injector = Guice.createInjector(module, new GuavaSupplierModule, new AbstractModule {
			override def configure(): Unit = bind(classOf[Shutdowner]).toInstance(MainBase.this)
		})

		val version = injector.getInstance(classOf[Version])
		printInfo(version)
		if (firstUse) {
			Analytics.log(version, "bliss-first-use")
		}

		val mcpp = injector.getInstance(classOf[MusicPolicyConfigurationProvider])
		val licenceStore = injector.getInstance(classOf[PerFixLicenceStore])
		// The trial licence and the configuration update run before the client is created.
		installTrialLicence(licenceStore)
		ConfigurationUpdater.onStartup(mcpp)

		val client = injector.getInstance(classOf[Client])
		// The client only starts listening when the saved platform state is LISTENING; otherwise
		// it stays initialised but idle.
		initMusicLibrary(mcpp, client, version)
		startPeriodicMonitor()
		if (mcpp.getPlatformState == PlatformState.LISTENING) {
			client.start()
		}

		val blissUi = injector.getInstance(classOf[BlissUi])
		blissUi.start(client)
		val blissDebug = injector.getInstance(classOf[BlissDebug])
		blissDebug.start(client, this, licenceStore)

		val shutdownMonitor = new ApiShutdownMonitor
		shutdownMonitor.setPlatform(this)
		shutdownMonitor.activate(null)

		val systemTray = new SystemTray
		systemTray.setMusicPolicyConfigurationProvider(mcpp)
		systemTray.setPlatform(this)
		// The tray gets the web server only when the UI has one.
		blissUi.server.foreach(systemTray.setServer)
		systemTray.activate(null)

		// Set last: if start throws part way, running stays None and stop only shuts the scheduler
		// down.
		running = Some(Running(client, blissUi, blissDebug, shutdownMonitor, systemTray))
	}

	/** A store without fixes gets the trial licence; the store decides whether it takes it. */
	private def installTrialLicence(licenceStore: PerFixLicenceStore): Unit = {
		// Failing to add the licence is only logged, so start goes on with whatever fixes the
		// store holds.
		if (!licenceStore.hasAvailableFixes) {
			try {
				licenceStore.addFixLicence(Base64.decodeBase64(MainBase.DefaultLicence))
			} catch {
				case e: LicenceAlreadyAddedException => LOG.info("Found to already contain the default licence, so not adding", e)
				case e: LicenceException => LOG.warn("Could not install the default licence", e)
			}
		}
		LOG.info("Remaining fixes: " + licenceStore.remainingFixesAsString)
	}

	/** On a damaged database the data files are cleared and the library is initialised once more. */
	private def initMusicLibrary(mcpp: MusicPolicyConfigurationProvider, client: Client, version: Version): Unit = {
		val libraries = mcpp.getMusicDirectory
		// With no libraries saved, null or empty, the client is not initialised at all.
		if (libraries != null && libraries.iterator.hasNext) {
			try {
				client.init(libraries)
			} catch {
				case e: MusicModelInitialisationException =>
					LOG.warn("Detected music model initialisation problem. Will clear data files and rescan", e)
					// Only one retry: a second failure throws IllegalStateException, which ends
					// start.
					ConfigurationClientImpl.clearDataFiles(client.getCurrentWorkingFiles(version))
					try {
						client.init(libraries)
					} catch {
						case e1: MusicModelInitialisationException =>
							val msg = "Couldn't initialise music model after deleting and retrying"
							LOG.fatal(msg, e1)
							throw new IllegalStateException(msg, e1)
					}
			}
		}
	}

	private def printInfo(version: Version): Unit = {
		println("bliss version: " + version.getAsString)
		LOG.info("bliss version: " + version.getAsString)
		System.getProperties.stringPropertyNames.asScala.toSeq.sorted.foreach(key => LOG.info(key + "=" + System.getProperty(key)))
		LOG.info("Maximum memory usage (bytes) = " + ManagementFactory.getMemoryMXBean.getHeapMemoryUsage.getMax)
	}

	/** Every 10 minutes logs deadlocked threads; a heap dump is written when memory use passes the
		* threshold of the bliss.periodicHeapDump* system properties.
		*/
	private def startPeriodicMonitor(): Unit = {
		monitorScheduler.scheduleAtFixedRate(new Runnable {
			override def run(): Unit = {
				val bean = ManagementFactory.getThreadMXBean
				Option(bean.findDeadlockedThreads).foreach { ids =>
					// findDeadlockedThreads gives null when none are deadlocked; each thread is
					// shown with up to 15 stack frames.
					LOG.warn("Deadlocked threads:\n" + bean.getThreadInfo(ids, 15).mkString("\n"))
				}
			}
		}, 10, 10, TimeUnit.MINUTES)

		// Runs at once, then every getPeriodicHeapDumpPeriod seconds.
		monitorScheduler.scheduleAtFixedRate(new Runnable {
			override def run(): Unit = {
				val heapdumpPrefix = "bliss.heapdump." + SessionId + "."
				val usage = ManagementFactory.getMemoryMXBean.getHeapMemoryUsage
				// For example 900 MB used of a 1000 MB maximum gives 0.9, compared with the
				// threshold as a fraction.
				val usedRatio = usage.getUsed.toDouble / usage.getMax
				if (usedRatio >= BlissSystemProperties.getPeriodicHeapDumpThreshold) {
					val dir = BlissSystemProperties.getPeriodicHeapDumpDirectory
					// listFiles gives null for a missing or unreadable directory, which counts as
					// no dump yet.
					val extant = Option(dir.listFiles).getOrElse(Array.empty[File]).exists(_.getName.startsWith(heapdumpPrefix))
					// A dump is skipped only when this run already wrote one and oneHeapDumpPerRun
					// is set; otherwise each check over the threshold writes a new file.
					if (!(extant && BlissSystemProperties.oneHeapDumpPerRun)) {
						LOG.warn("Used memory ratio, at " + (usedRatio * 100) + "%, more than "
							+ (BlissSystemProperties.getPeriodicHeapDumpThreshold * 100) + "% of total, generating heap dump")
						MemoryUtils.dumpHeap(new File(dir, heapdumpPrefix + System.currentTimeMillis + ".hprof"))
					}
				}
			}
		}, 0, BlissSystemProperties.getPeriodicHeapDumpPeriod, TimeUnit.SECONDS)
	}

	/** Stops everything start brought up; the client gets 30 seconds to shut down. */
	def stop(): Unit = {
		// Stops the monitors first, interrupting a task that is running.
		monitorScheduler.shutdownNow()
		running.foreach { r =>
			r.systemTray.shutdown()
			r.shutdownMonitor.shutdown()
			r.blissUi.stop
			r.blissDebug.stop()
			try {
				// The true argument lets the time limit interrupt the shutdown; a timeout or
				// failure is logged and stop still clears running.
				new SimpleTimeLimiter().callWithTimeout(new Callable[Unit] {
					override def call(): Unit = r.client.shutdown()
				}, 30, TimeUnit.SECONDS, true)
			} catch {
				case e: Exception => LOG.warn("Exception while waiting 30 seconds for the platform to shut down", e)
			}
		}
		// A second stop then only repeats shutdownNow.
		running = None
	}

	override def shutdown(): Unit = {
		stop()
		// Exits with status 0 even when the client's shutdown timed out.
		System.exit(0)
	}
}

/**
 * Holds the trial licence code, given to the store after Base64 decoding.
 */
private object MainBase {
	/** The trial licence code every installation starts with. */
	val DefaultLicence = "kwR1/kn4VfBn926NWqj28jxTpHNzi3ULx5QyLQgEwJk="
}
