/*
 * OSGi bundle activator that, on start, stores the bundle context in a static field and registers
 * a BundleVersion for this bundle as the Version service with no properties; on stop it clears the
 * context and unregisters that service.
 */
package com.talvolor.bliss.bundle;

import com.talvolor.bliss.platform.model.Version;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
	
	private static BundleContext context;
	private ServiceRegistration versionService;

	/**
	 * Returns null before start and after stop.
	 */
	static BundleContext getContext() {
		return context;
	}

	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
		versionService = context.registerService(Version.class, new BundleVersion(context.getBundle()), new Hashtable<>());
	}

	public void stop(BundleContext bundleContext) throws Exception {
		Activator.context = null;
		if(versionService != null) versionService.unregister();
	}

}
