/*
 * Gives the UI a single facade over the platform client. Most calls go to the client held in
 * Configuration, or to NullClient while none is set. Jetty servers reported by OsgiService's
 * tracker are kept by name, so the UI and debug ports can be read from their first connector.
 */
package com.talvolor.bliss.ui.model

import org.osgi.framework.ServiceReference
import com.talvolor.bliss.client.NullClient
import java.io.File
import scala.collection.JavaConversions
import com.talvolor.bliss.platform.storage.StorageNode
import com.talvolor.bliss.platform.storage.Tag
import com.talvolor.bliss.untagged.UntaggedRecognitionStrategy
import net.liftweb.common.Box
import com.google.common.base.Optional
import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import org.eclipse.jetty.server.{NetworkConnector, Server}
import com.talvolor.bliss.platform.util.HttpClientConfigurations

object Platform {

	/**
	 * Keyed by each server's "managedServerName" property. Tracker callbacks write it and the port
	 * getters read it, so it is a concurrent map.
	 */
	val servers = scala.collection.concurrent.TrieMap[AnyRef, Server]()

	/**
	 * Re-read on every call, so once the client is removed, later calls go to NullClient.
	 */
	private def client = Box.box2Option(Configuration.clientBox).getOrElse(NullClient.INSTANCE)

	def progressMonitor = client.getProgressMonitor()

	def isBusy = client.isPlatformBusy()

	def rescan = client.rescan(true)

	def clearAndRescan = client.clearAndRescan

	def current = client.getContext

	def start = client.start

	def stop = client.stop

	def state = client.getState

	/**
	 * Only the first library path is checked. An empty library list gives false.
	 */
	def musicLibraryExists = Configuration().library.toList match {
		case (lib :: _) => new File(lib).exists
		case _ => false
	}

	def responseBroker = client.getContext.getResponseBroker

	def supportsFsEvents = client.supportsFilesystemEvents

	def untaggedRecognitionStrategy: UntaggedRecognitionStrategy = client.getUntaggedRecognitionStrategy

	def untaggedSuggestionMapper = client.getUntaggedSuggestionMapper

	/**
	 * The Scala nodes are wrapped as a Java Iterable for the storage node mapper.
	 */
	def updateTags(sns: Iterable[StorageNode], tag: Tag, value: Optional[String]) = current.getStorageNodeMapper.updateTags(JavaConversions.asJavaIterable(sns), tag, value)

	def httpClientConfiguration: HttpClientConfiguration = HttpClientConfigurations.fromPlatform(client.getContext)

	def createStorageNode(lib: File, file: File): StorageNode = client.getContext.getStorageSubsystem.getStorageNodeFactory.createNode(lib, file)

	def serverStarted(server: Server, ref: ServiceReference[Server]) {
		servers.put(ref.getProperty("managedServerName"), server)
	}

	def serverStopped(server: Server, ref: ServiceReference[Server]) {
		servers.remove(ref.getProperty("managedServerName"))
	}

	/**
	 * Reads the first connector's local port; while no "main" server is tracked, the port that
	 * BlissUi put in the servlet context, else "3220".
	 */
	def getUiPort = servers.get("main").map(_.getConnectors()(0).asInstanceOf[NetworkConnector].getLocalPort().toString).getOrElse(contextPort(Context.UI_PORT_CONTEXT_ATTRIBUTE, "3220"))

	/**
	 * Works like getUiPort, using the "debug" server, its context attribute and "3221".
	 */
	def getDebugPort = servers.get("debug").map(_.getConnectors()(0).asInstanceOf[NetworkConnector].getLocalPort().toString).getOrElse(contextPort(Context.DEBUG_PORT_CONTEXT_ATTRIBUTE, "3221"))

	/**
	 * Turns an Integer context attribute into text, or gives the default when the attribute is
	 * absent.
	 */
	private def contextPort(attribute: String, default: String) = Context.get[Integer](attribute).map(_.toString).openOr(default)
}
