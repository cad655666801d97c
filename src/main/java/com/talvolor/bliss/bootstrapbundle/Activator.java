/*
 * Bootstraps the application's OSGi framework by provisioning and starting bundles. On start, the
 * framework is shut down if SingleInstanceChecker refuses registration; otherwise a tracker for
 * the OBR RepositoryAdmin service is opened. When that service appears, the tracker waits for a
 * lock file in the working directory, deploys strictly newer bundles from an initial directory and
 * then from update folders, and starts every installed or resolved non-fragment bundle
 * transiently. It then adds a remote update repository. The static context is shared by the
 * tracker, the listeners and the lookup helpers, so all of them depend on start having run and
 * stop not yet having run.
 */
package com.talvolor.bliss.bootstrapbundle;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.felix.bundlerepository.Reason;
import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Resolver;
import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {
    
    private static BundleContext context;

    /**
     * Root for the lock file and the update folders; the system property wins, else the JVM temp
     * directory, read once at class load.
     */
    private static final String WORKING_DIR = System.getProperty("bliss_temp_working_directory", System.getProperty("java.io.tmpdir"));

    /**
     * Maps symbolic names to callbacks run by startBundlesTransiently; any name without an entry
     * gets the no-op listener.
     */
    private static Map<String, BundleStartListener> BUNDLE_START_LISTENERS;

    static {
        BUNDLE_START_LISTENERS = new HashMap<>();
        // Registered so that a failed start of the platform bundle stops the whole framework.
        BUNDLE_START_LISTENERS.put("com.talvolor.bliss.platform", PlatformBundleStartListener.INSTANCE);
    }
    
    /**
     * started runs after a successful transient start, failedToStart after start throws
     * BundleException.
     */
    private interface BundleStartListener {
        void started();

        void failedToStart(Bundle bundle, BundleException e);
    }

    private static final class PlatformBundleStartListener implements BundleStartListener {
        static final BundleStartListener INSTANCE = new PlatformBundleStartListener();
        @Override
        public void started() {
        }

        @Override
        public void failedToStart(Bundle bundle, BundleException e) {
            // Stops the framework; shutdown falls back to System.exit(1) if stopping the system
            // bundle throws.
            shutdown(Activator.context);
        }
        
    }

    /**
     * Default for unregistered names, so callers never need a null check.
     */
    private static final class NullBundleStartListener implements BundleStartListener {
        static final BundleStartListener INSTANCE = new NullBundleStartListener();
        @Override
        public void started() {
        }

        @Override
        public void failedToStart(Bundle bundle, BundleException e) {
        }
        
    }
    
    static BundleContext getContext() {
        return context;
    }
    
    /**
     * All provisioning runs in addingService, on whichever thread opens the tracker or registers a
     * RepositoryAdmin.
     */
    public class RepositoryAdminTracker extends ServiceTracker {

        public RepositoryAdminTracker(BundleContext context) {
            // A null customizer makes the tracker call this class's own addingService and
            // removedService.
            super(context, RepositoryAdmin.class.getName(), null);
        }
        
        @Override
        public Object addingService(ServiceReference reference) {
            
            // The returned object is what the tracker keeps, so the service stays tracked even
            // when provisioning is skipped.
            RepositoryAdmin repoAdmin = (RepositoryAdmin) this.context.getService(reference);
            // Only an interrupted wait returns false, which skips every provisioning step below.
            if(blockIfLocked()) {
                // Defaults to a subfolder of user.dir, or of the current directory's absolute path
                // when user.dir is unset.
                File initialBundlesDir = new File(System.getProperty("bliss.bootstrapbundle.initialbundledir", System.getProperty("user.dir", new File(".").getAbsolutePath()) + "/bliss-bundle"));
                // The order matters: update folders are compared against what the initial
                // directory already deployed, and only afterwards is everything still unstarted
                // started.
                installFromDirectory(repoAdmin, initialBundlesDir);
                deployUpdates(repoAdmin);
                startBundlesTransiently();
                
                // The remote repository is added last, so a failure here is only logged and leaves
                // the local bundles running.
                String updateRepo = System.getProperty("bliss.obr.updaterepository", "http://www.repo.example/app/repository/release/repository.xml");
                try {
                    repoAdmin.addRepository(updateRepo);
                }catch (Exception e) {
                    System.err.println("Failed to add remote repository for updates. Maybe repo.example is down? Try restarting later.");
                    e.printStackTrace();
                }
            }else {
                System.out.println("Failed to start bliss because an error occured while waiting for the bliss lock file to be removed");
            }

            return repoAdmin;
        }
        
        /**
         * A missing working directory means no updates. Each matching folder is deleted after its
         * install; a RuntimeException from installFromDirectory propagates before deleteFolder,
         * leaving that folder in place.
         */
        private void deployUpdates(RepositoryAdmin repoAdmin) {
            File file = new File(WORKING_DIR);
            if(!file.isDirectory()) {
                return;
            }
            //looks through sub folders of working dir and attempts to install their contents
            for(File updateFolder : file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File folder) {
                    // Plain files, and directories without the prefix, are ignored.
                    return folder.isDirectory() && folder.getName().startsWith("bliss-update-");
                }
            })) {
                
                installFromDirectory(repoAdmin, updateFolder);
                deleteFolder(updateFolder);
            }
        }
        
        /**
         * Deletes depth-first (subfolders, then files, then the folder itself), because
         * File.delete only removes empty directories.
         */
        private void deleteFolder(final File updateFolder) {
            for(File subFolder : updateFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            })) {
                deleteFolder(subFolder);
            }
            
            for(File file : updateFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            })) {
                file.delete();
            }
            
            updateFolder.delete();
        }

        /**
         * Polls once a second for at most 60 tries, so waits about a minute. A lock still present
         * after that is deleted and true is returned; for example, a lock removed after 5 seconds
         * ends the loop after 5 sleeps.
         */
        private boolean blockIfLocked() {
            
            File file = new File(WORKING_DIR, "bliss.lock");
            int tries = 0;
            while(file.exists() && tries < 60) {
                System.out.println(file.getName() + " not removed, waiting...");
                try {
                    Thread.sleep(1000);
                    tries++;
                }catch (InterruptedException e) {
                    System.err.println("Interrupted while waiting for lock file, will return");
                    return false;
                }
            }
            if(file.exists()) {
                file.delete();
            }
            return true;
            
        }
        
        /**
         * Missing or non-directory paths are logged and skipped. A malformed URL or a failing
         * addRepository throws RuntimeException out of addingService.
         */
        private void installFromDirectory(RepositoryAdmin repoAdmin, File initialBundlesDir) {
            if(!initialBundlesDir.exists()) {
                System.err.println(initialBundlesDir.getAbsolutePath() + " does not exist");
                return;
            }
            
            if(!initialBundlesDir.isDirectory()){
                System.err.println(initialBundlesDir.getAbsolutePath() + " is not a directory");
                return;
            }
            
            URL repoXml;
            try {
                // File.toURI ends an existing directory's URI with a slash, so the relative
                // resolve yields dir/repository.xml instead of replacing the last path segment.
                repoXml = new URL(initialBundlesDir.toURI().toURL(), "repository.xml");
            }catch (MalformedURLException e1) {
                System.err.println("Failed to create URL to " + initialBundlesDir.getAbsolutePath() + " repository.xml");
                e1.printStackTrace();
                throw new RuntimeException(e1);
            }
            
            try {
                if(new File(repoXml.toURI()).isFile()) {
                    try {
                        repoAdmin.addRepository(repoXml);
                    }catch (Exception e1) {
                        System.err.println("Failed to add repository: " + repoXml.toExternalForm());
                        e1.printStackTrace();
                        throw new RuntimeException(e1);
                    }
                    
                    // The resolver is taken after addRepository, so it sees this directory's
                    // repository.
                    Resolver resolver = repoAdmin.resolver();
                    
                    //throw all bundles into the container and try starting...
                    Resource[] blissBundles = getBlissBundles(repoAdmin);
                    
                    
                    //now, only validly newer bundles
                    List<Resource> newerBundles = new ArrayList<>();
                    // Keeps a resource whose symbolic name isn't installed or whose version is
                    // strictly higher; for example, installed 1.2.0 keeps 1.3.0 and drops 1.2.0.
                    for(Resource resource : blissBundles) {
                        Bundle equivBundle = getBundleBySymbolicName(resource.getSymbolicName());
                        if(equivBundle == null || resourceIsNewer(equivBundle, resource)) {
                            newerBundles.add(resource);
                        }
                    }
                    
                    System.out.println("Will provision: " + Arrays.asList(newerBundles));
                    
                    for(Resource resource : newerBundles) {
                        resolver.add(resource);
                    }
                    
                    // Holds the installed bundles that these resources will replace; brand-new
                    // symbolic names add nothing.
                    Iterable<Bundle> startedBundles = installedBundles(context, newerBundles);

                    Bundle sysBundle = context.getBundle(0);
                    // Nothing is stopped or deployed unless resolution succeeds.
                    if(resolver.resolve()) {
                            for(Bundle bundle : startedBundles){
                                try {
                                    // OSGi forbids stopping fragments, so they are only logged.
                                    if(!isFragment(bundle)) {
                                        sysBundle.getBundleContext().getBundle(bundle.getBundleId()).stop();
                                    }
                                    System.out.println("Stopped: " + bundle.getSymbolicName());
                                }catch (BundleException e) {
                                    System.err.println("Failed to stop " + bundle.getSymbolicName() + ": " + e.getMessage());
                                    e.printStackTrace(System.err);
                                }
                            }
                        System.out.println("Deploying...");
                        // Flags 0 deploys without starting anything, leaving starts to
                        // startBundlesTransiently.
                        resolver.deploy(0);
                        
                        // A null collection refreshes the bundles that deploy updated or
                        // uninstalled. Waiting here means later starts see the new wiring.
                        blockingRefreshBundles(null, sysBundle.getBundleContext());                        
                        return;
                        
                    }
                    
                    // Reached only when resolve fails; each unmet requirement is printed and
                    // nothing changes.
                    Reason[] reasons = resolver.getUnsatisfiedRequirements();
                    for(int i = 0; i < reasons.length; i++) {
                        System.out.println("Resource " + reasons[i].getResource().getSymbolicName() + " had unsatisfed requirement: " + reasons[i].getRequirement());
                    }
                }else {
                    System.out.println(repoXml.getPath() + " is not a file, will not provision initial bliss bundles");
                }
            }catch (URISyntaxException e) {
                System.out.println("Failed to create URI from " + repoXml);
                e.printStackTrace();
            }
        }
        
        /**
         * Active or starting bundles and fragments are left alone. START_TRANSIENT starts the
         * bundle without recording it as persistently started. A failure is passed to that name's
         * listener, and the loop moves on to the next bundle.
         */
        private void startBundlesTransiently() {                
            System.out.println("Starting");
            for(Bundle bundle : context.getBundles()) {
                try {
                    if(!isFragment(bundle) && (bundle.getState() == Bundle.INSTALLED || bundle.getState() == Bundle.RESOLVED)) {
                        context.getBundle(bundle.getBundleId()).start(Bundle.START_TRANSIENT);
                        getBundleStartListener(bundle.getSymbolicName()).started();
                    }
                }catch (BundleException e) {
                    System.err.println("Failed to restart " + bundle.getSymbolicName() + ": " + e.getMessage());
                    e.printStackTrace(System.err);
                    getBundleStartListener(bundle.getSymbolicName()).failedToStart(bundle, e);
                }
            }
            System.out.println("Started");
        }

        /**
         * For example, the platform bundle's name returns PlatformBundleStartListener; any other
         * name returns NullBundleStartListener.INSTANCE.
         */
        private BundleStartListener getBundleStartListener(String symbolicName) {
            BundleStartListener bundleStartListener = BUNDLE_START_LISTENERS.get(symbolicName);
            return bundleStartListener == null ? NullBundleStartListener.INSTANCE : bundleStartListener;           
        }

        /**
         * Keeps newerBundles' order; for each name only the first installed match is taken.
         */
        private Iterable<Bundle> installedBundles(BundleContext context, List<Resource> newerBundles) {
            List<Bundle> installedBundles = new ArrayList<>();
            for(Resource newerResourceToUpdate : newerBundles) {
                Bundle bundleBySymbolicName = getBundleBySymbolicName(newerResourceToUpdate.getSymbolicName());
                if(bundleBySymbolicName != null) {
                    installedBundles .add(bundleBySymbolicName);
                }
            }
            return installedBundles;
        }
        
        protected boolean isFragment(Bundle bundle) {
            // Adaptation failure is logged and the bundle is treated as a non-fragment, so callers
            // may start or stop it.
            BundleRevision adapt = bundle.adapt(BundleRevision.class);
            if(adapt == null) {
                System.err.println("Failed to adapt " + bundle.getSymbolicName() + " to " + BundleRevision.class.getSimpleName());
                return false;
            }
            
            if((adapt.getTypes() & BundleRevision.TYPE_FRAGMENT) != 0) {
                return true;
            }
            
            return false;
        }

        /**
         * Nothing is undone when the service goes away.
         */
        @Override
        public void removedService(ServiceReference reference, Object service) {
            
            
        }
        
    }
        
    /**
     * Counts the latch down on PACKAGES_REFRESHED, the event refreshBundles sends its listeners
     * when the refresh ends. On interrupt the method returns while the refresh may still be
     * running.
     */
    protected void blockingRefreshBundles(Collection<Bundle> restartedBundles, BundleContext bundleContext) {
        FrameworkWiring frameworkWiring = bundleContext.getBundle(0).adapt(FrameworkWiring.class);
        if(frameworkWiring != null) {
            final CountDownLatch latch = new CountDownLatch(1);
            frameworkWiring.refreshBundles(restartedBundles, new FrameworkListener() {
                @Override
                public void frameworkEvent(FrameworkEvent event) {
                    if(event.getType() == FrameworkEvent.PACKAGES_REFRESHED) {
                        latch.countDown();
                    }
                }
            });
            
            try {
                latch.await();
            }catch (InterruptedException e) {
                System.err.println("Interrupted while waiting for packages to refresh. Will continue anyway");
            }
        }else {
            System.err.println("Couldn't adapt system bundle to framework wiring so will not refresh bundles");
        }
    }
    
    public void start(final BundleContext bundleContext) throws Exception {
        
        context = bundleContext;
        
        // shutdown only requests the stop, and start then returns normally.
        if(!SingleInstanceChecker.registerInstance()) {
            System.err.println("Another instance of bliss is already running. Exiting.");
            shutdown(context);
        }else {
            // The listener only logs; this instance keeps running.
            SingleInstanceChecker.setApplicationInstanceListener(new SingleInstanceListener() {
                @Override
                public void newInstanceCreated() {
                    System.err.println("New instance of bliss detected.");
                }
            });
            
            RepositoryAdminTracker repositoryAdminTracker = new RepositoryAdminTracker(bundleContext);
            // open calls addingService at once for a RepositoryAdmin that is already registered,
            // so provisioning may run inside start.
            repositoryAdminTracker.open();
        }
        
    }

    private static void shutdown(BundleContext bundleContext) {
        try {
            // Bundle 0 is the system bundle, and stopping it stops the framework.
            bundleContext.getBundle(0).stop();
        }catch (BundleException e) {
            System.err.println("Failed to stop system bundle, will try System.exit instead: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * True when the main bundle isn't installed or a repository offers a strictly newer version of
     * it.
     */
    public boolean needsDeploy(RepositoryAdmin repoAdmin) {
        
        if(!isBlissInstalled() || isInstalledOlderThanAvailable(repoAdmin)) {
            return true;
        }
        
        return false;
    }

    private boolean isInstalledOlderThanAvailable(RepositoryAdmin repoAdmin) {
        
        Bundle currentBundle = getBlissBundle();
        Resource availableBlissBundleResource = getBlissBundleResource(repoAdmin);
        
        // A null resource means the main bundle could not be found uniquely, so it counts as not
        // older.
        if(availableBlissBundleResource != null && resourceIsNewer(currentBundle, availableBlissBundleResource)) {
            return true;
        }
        
        return false;
    }

    /**
     * Strictly greater only: resource 2.0.0 against installed 1.9.5 gives true, while equal
     * versions give false.
     */
    protected boolean resourceIsNewer(Bundle currentBundle, Resource availableBlissBundleResource) {
        if(availableBlissBundleResource.getVersion().compareTo(currentBundle.getVersion()) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns null unless exactly one resource matches, or when the filter is rejected.
     */
    static Resource getBlissBundleResource(RepositoryAdmin repoAdmin) {
        
        Resource bundle = null;
        try {
            Resource[] resource = repoAdmin.discoverResources("(symbolicname=com.talvolor.bliss.bundle)");
            if(resource.length == 1) {
                bundle = resource[0];
            }
        }catch (InvalidSyntaxException e) {
            e.printStackTrace();
        }
        return bundle;
    }
    
    /**
     * The wildcard filter matches every resource that has a symbolic name; an
     * InvalidSyntaxException gives an empty array.
     */
    static Resource[] getBlissBundles(RepositoryAdmin repoAdmin) {
        
        try {
            return repoAdmin.discoverResources("(symbolicname=*)");
        }catch (InvalidSyntaxException e) {
            e.printStackTrace();
        }
        return new Resource[0];
    }

    private boolean isBlissInstalled() {
        
        if(getBlissBundle() != null) {
            return true;
        }
        
        return false;
    }

    private Bundle getBlissBundle() {
        return getBundleBySymbolicName("com.talvolor.bliss.bundle");
    }
    
    /**
     * Returns the first match in the order the framework lists its bundles, or null if none
     * matches.
     */
    protected Bundle getBundleBySymbolicName(String symName) {
        for(Bundle bundle : this.context.getBundles()) {
            if(bundle.getSymbolicName().equals(symName)) {
                return bundle;
            }
        }
        
        return null;
    }
    
    public void stop(BundleContext bundleContext) throws Exception {
            
        // Only the context is cleared; the tracker opened in start is not closed here.
        context = null;
    }
}
