/*
 * Publishes a BundleVersion for this bundle as the Version service when the bundle starts, keeping
 * the context in a static field for getContext; stop clears that field and withdraws the service.
 */
package com.talvolor.osgi;

import com.talvolor.bliss.platform.model.Version;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    private static BundleContext context;
    private ServiceRegistration versionService;

    static BundleContext getContext() {
        return context;
    }

    public void start(BundleContext bundleContext) throws Exception {
        Activator.context = bundleContext;
        versionService = context.registerService(Version.class, new BundleVersion(context.getBundle()), new Hashtable<String, Object>());
    }

    public void stop(BundleContext bundleContext) throws Exception {
        Activator.context = null;
        // Guards against stop running without a registration from a successful start.
        if (versionService != null)
            versionService.unregister();
    }
}
