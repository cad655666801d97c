/*
 * Lets the web UI follow OSGi services as they come and go. registerTrackers opens one tracker for
 * each of four service types, and each tracker hands every arrival and departure to a callback in
 * Configuration, LicenceStore or Platform. getService instead makes a one-off lookup through the
 * bundle context that sits in the Lift servlet context.
 */
package com.talvolor.bliss.ui.model

import org.osgi.util.tracker.ServiceTracker
import org.osgi.framework.ServiceReference
import org.osgi.framework.BundleContext
import net.liftweb.http.LiftRules
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript
import com.talvolor.bliss.licence.PerFixLicenceStore
import com.talvolor.bliss.client.Client
import net.liftweb.http.LiftRulesMocker.toLiftRules
import org.eclipse.jetty.server.Server

object OsgiService {

	/**
	 * Delegates the tracker's add and remove hooks to the two callbacks, passing each the service
	 * object and its reference.
	 */
	class ObjectOfTypeTracker[T, U](ctx: BundleContext, clazz: Class[T], whenAdded: (U, ServiceReference[T]) => Unit, whenRemoved: (U, ServiceReference[T]) => Unit) extends ServiceTracker[T, U](ctx, clazz.getName(), null) {
		override def addingService(ref: ServiceReference[T]): U = {
			val returnedService = ctx.getService(ref)
			returnedService match {
				case service: U =>
					whenAdded(service, ref)
					service
			}
		}

		/**
		 * The callback runs before ungetService, so the service is still held while the callback
		 * reacts to its removal.
		 */
		override def removedService(ref: ServiceReference[T], service: U) {
			whenRemoved(service, ref)
			ctx.ungetService(ref)
		}
	}

	def available = Configuration.available

	def getService[T](clazz: Class[T]) = {
		// The bundle context is read from the "osgi-bundlecontext" attribute on every call.
		val bundleCtx = LiftRules.context.attribute("osgi-bundlecontext").openOr().asInstanceOf[BundleContext]
		bundleCtx.getService(bundleCtx.getServiceReference(clazz))
	}

	def registerTrackers(ctx: BundleContext) {
		track(ctx, classOf[Client], (client: Client, ref: ServiceReference[Client]) => Configuration.clientAdded(client), (client: Client, ref: ServiceReference[Client]) => Configuration.clientRemoved(client))
		track(ctx, classOf[PerFixLicenceStore], (licenceStore: PerFixLicenceStore, ref: ServiceReference[PerFixLicenceStore]) => LicenceStore.storeAdded(licenceStore), (licenceStore: PerFixLicenceStore, ref: ServiceReference[PerFixLicenceStore]) => LicenceStore.storeRemoved(licenceStore))
		track(ctx, classOf[RegexRuleScript], (regexRuleScript: RegexRuleScript, ref: ServiceReference[RegexRuleScript]) => Configuration.regexRuleScriptAdded(regexRuleScript), (regexRuleScript: RegexRuleScript, ref: ServiceReference[RegexRuleScript]) => Configuration.regexRuleScriptRemoved(regexRuleScript))
		// Platform files each server under its "managedServerName" service property.
		track(ctx, classOf[Server], (server: Server, ref: ServiceReference[Server]) => Platform.serverStarted(server, ref), (server: Server, ref: ServiceReference[Server]) => Platform.serverStopped(server, ref))
	}

	// Opens a tracker that reports services of the given type as they appear and disappear
	private def track[T](ctx: BundleContext, clazz: Class[T], whenAdded: (T, ServiceReference[T]) => Unit, whenRemoved: (T, ServiceReference[T]) => Unit) {
		// Using T for both type parameters passes the service object itself to the callbacks;
		// open() then reports services already registered, not only later ones.
		val tracker = new ObjectOfTypeTracker[T, T](ctx, clazz, whenAdded, whenRemoved)
		tracker.open()
		tracker.getService
	}
}
