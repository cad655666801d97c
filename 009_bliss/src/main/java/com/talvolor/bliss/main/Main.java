/*
 * Starts the bliss application. startup prints the version and system properties, records a
 * first-use analytics event when no configuration exists, creates the per-fix licence store and
 * hands everything to the constructors. The private constructor builds the shared policy array and
 * a policy distributor from the active policies file. The public constructor then installs a
 * default licence if needed, wires a ConfigurationClientImpl, gives each policy its context and
 * initialises the music library, retrying once after clearing data files. A single daemon
 * scheduler then runs a deadlock check and a heap-dump check, the client starts only when the
 * platform state is LISTENING, and shutdown stops the scheduler and gives the client thirty
 * seconds to stop.
 */
package com.talvolor.bliss.main;

import com.talvolor.bliss.analytics.Analytics;
import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.client.PlatformState;
import com.talvolor.bliss.client.impl.ConfigurationClientImpl;
import com.talvolor.bliss.licence.LicenceAlreadyAddedException;
import com.talvolor.bliss.licence.LicenceException;
import com.talvolor.bliss.licence.PerFixLicenceStore;
import com.talvolor.bliss.licence.PerFixLicenceStoreFactory;
import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;
import com.talvolor.bliss.music.policy.MusicPolicyDistributor;
import com.talvolor.bliss.music.policy.PolicyCommandExecutor;
import com.talvolor.bliss.music.policy.config.ConfigFileLocator;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy;
import com.talvolor.bliss.music.policy.fileorg.FileOrgPolicy;
import com.talvolor.bliss.music.policy.tag.tagtype.TagTypePolicy;
import com.talvolor.bliss.music.policy.tagsync.TagSyncPolicy;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript;
import com.talvolor.bliss.music.policy2.ImmutableMusicPolicyClient;
import com.talvolor.bliss.music.policy2.MusicPolicyDistributors;
import com.talvolor.bliss.music.policy2.NullMusicPolicy;
import com.talvolor.bliss.music.policy2.PerFixLicensedPolicyCommandExecutor;
import com.talvolor.bliss.platform.model.Version;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserverFactory;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;
import com.talvolor.bliss.untagged.UntaggedRecognitionStrategy;
import com.talvolor.bliss.untagged.UntaggedSuggestionMapper;
import com.talvolor.bliss.untagged.WriteableUntaggedSuggestionMapper;
import com.talvolor.bliss.untagged2.SuggestionStoreWriteableUntaggedSuggestionMapper;
import com.talvolor.bliss.untagged2.UntaggedRecognitionStrategyFactory;
import com.talvolor.bliss.untagged2.UntaggedSuggestionStores;
import com.talvolor.util.LangUtils;
import com.talvolor.util.MemoryUtils;
import com.talvolor.util.SystemUtils;
import com.talvolor.util.ThreadFactories;
import com.talvolor.util.Tuple;
import com.talvolor.util.UrlUtils;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;
import com.google.common.util.concurrent.SimpleTimeLimiter;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Main {

    /**
     * Current time in milliseconds as decimal text with its first two characters dropped, so a
     * 13-digit value yields 11 characters. It is fixed when the class loads and tags this run's
     * heap dump file names, which lets the one-dump-per-run check find them.
     */
    private static final String SESSION_ID = ("" + System.currentTimeMillis()).substring(2);

    private static final int SYS_EXIT_CODE_PORT_ALREADY_BOUND = 2;
    static final int SYS_EXIT_CODE_BAD_ARGS = 3;

    /**
     * Base64 text that the constructor decodes and adds to the licence store only when the store
     * reports no available fixes.
     */
    private static final String DEFAULT_LICENCE = "kwR1/kn4VfBn926NWqj28jxTpHNzi3ULx5QyLQgEwJk=";
    public static final int DEFAULT_PORT = 3220;
    public static final int SHUTDOWN_PORT = 3223;

    private static final String DEFAULT_WEBAPP_ROOT = "http://localhost:" + DEFAULT_PORT;

    private static final Logger LOG = Logger.getLogger(Main.class);

    private static final MusicPolicy tagTypePolicy = new TagTypePolicy();
    private static final MusicPolicy fileOrgPolicy = new FileOrgPolicy();
    /**
     * Filled lazily by getPolicies and shared by every Main in the JVM; once set, later supplier
     * arguments are ignored.
     */
    private static MusicPolicy[] policies;

    private final PerFixLicenceStore licenceStore;
    private final PolicyCommandExecutor executor;
    private final ConfigurationClientImpl configClient;

    /**
     * Finds the directory or archive holding /index.html on the classpath. For a resource inside
     * an archive, getFile gives a path ending in .war!/index.html, so the parent ends in .war! and
     * stripping the trailing ! leaves the archive path. Decoding first turns escapes such as %20
     * back into characters. If the resource is absent, getResource returns null and the call
     * fails.
     */
    public static Supplier<String> DEFAULT_WAR_SUPPLIER = new Supplier<String>() {
        @Override
        public String get() {
            URL resource = getClass().getResource("/index.html");
            String pathToIndex = UrlUtils.decodeQuietly(resource.getFile());
            return StringUtils.stripEnd(new File(pathToIndex).getParent(), "!");
        }
    };

    /**
     * One daemon thread runs both periodic tasks, so a slow heap dump delays the next deadlock
     * check, and the thread does not keep the JVM alive.
     */
    private final ScheduledExecutorService monitorScheduler = Executors
        .newSingleThreadScheduledExecutor(ThreadFactories.daemonWithNameFormat("periodic monitor"));

    /**
     * printInfo and runFirstTimeUsage run before any Main is built, so the first-use check sees
     * the configuration state as it was before construction. args is not read here.
     */
    public static Main startup(String[] args, Version version, Supplier<TagSource> tagSourceSupplier,
        Supplier<Set<RegexRuleScript>> regexRuleScriptSupplier,
        Supplier<WebCoverArtLookupStrategy> coverArtLookupSupplier,
        Supplier<MusicPolicyConfigurationProvider> configSupplier,
        Supplier<UntaggedRecognitionStrategy> untaggedRecognitionStrategy,
        Supplier<FileSystemObserverFactory> fsObsFactorySupplier) throws IOException {
        printInfo(version);
        runFirstTimeUsage(version);

        final PerFixLicenceStore licenceStore = PerFixLicenceStoreFactory.newLicenceStore(version);
        return new Main(licenceStore, PerFixLicensedPolicyCommandExecutor.create(licenceStore), configSupplier,
            Suppliers.ofInstance(version), tagSourceSupplier, regexRuleScriptSupplier, coverArtLookupSupplier, untaggedRecognitionStrategy,
            fsObsFactorySupplier);
    }

    private Main(PerFixLicenceStore licenceStore, final PolicyCommandExecutor executor,
        Supplier<MusicPolicyConfigurationProvider> musicPolicyConfigurationSupplier,
        Supplier<Version> versionSupplier, Supplier<TagSource> tagSourceSupplier,
        Supplier<Set<RegexRuleScript>> regexRuleScriptSupplier,
        Supplier<WebCoverArtLookupStrategy> coverArtLookupSupplier,
        Supplier<UntaggedRecognitionStrategy> untaggedRecognitionStrategy,
        Supplier<FileSystemObserverFactory> fsObsFactorySupplier) throws IOException {
        // getPolicies is called twice, but the second call returns the cached static array, so the
        // distributor and the client see the same policy instances. The distributor comes from the
        // active policies file that a fresh ConfigFileLocator finds.
        this(musicPolicyConfigurationSupplier.get(), licenceStore,
            getPolicies(tagSourceSupplier, coverArtLookupSupplier, regexRuleScriptSupplier),
            MusicPolicyDistributors.getMusicPolicyDistributor(configFileLocator().findActivePoliciesFile(),
                Arrays.asList(getPolicies(tagSourceSupplier, coverArtLookupSupplier, regexRuleScriptSupplier)),
                executor), executor, versionSupplier, untaggedRecognitionStrategy, fsObsFactorySupplier);
    }

    /**
     * Steps run in a fixed order: default licence, startup configuration update, client creation,
     * policy context, library initialisation, monitors, then an optional start. Policies receive
     * the client's context before the library is initialised, and the monitors start only after
     * initialisation succeeds.
     */
    public Main(MusicPolicyConfigurationProvider musicPolicyConfigurationProvider, PerFixLicenceStore licenceStore,
        MusicPolicy[] policies, MusicPolicyDistributor musicPolicyDistributor, final PolicyCommandExecutor executor,
        Supplier<Version> versionSupplier, final Supplier<UntaggedRecognitionStrategy> untaggedRecognitionStrategy,
        Supplier<FileSystemObserverFactory> fsObsFactorySupplier) throws IOException {
        this.licenceStore = licenceStore;
        this.executor = executor;
        ServerSocket singletonSocket = null;
        try {
            // A store that already holds fixes is left alone. Licence failures are only logged,
            // and startup continues without the default licence.
            if (!licenceStore.hasAvailableFixes()) {
                licenceStore.addFixLicence(Base64.decodeBase64(DEFAULT_LICENCE));
            }
        } catch (LicenceAlreadyAddedException e) {
            LOG.info("Found to already contain the default licence, so not adding", e);
        } catch (LicenceException e) {
            LOG.warn("Could not install the default licence", e);
        }

        ConfigurationUpdater.onStartup(musicPolicyConfigurationProvider);
        ImmutableMusicPolicyClient musicPolicyClient =
            new ImmutableMusicPolicyClient(musicPolicyConfigurationProvider, policies);
        // Read once here and passed to both initialisation attempts.
        Iterable<String> musicDirectories = musicPolicyConfigurationProvider.getMusicDirectory();
        this.configClient =
            new ConfigurationClientImpl(musicPolicyDistributor, musicPolicyConfigurationProvider, musicPolicyClient,
                untaggedRecognitionStrategyFactory(versionSupplier.get(), untaggedRecognitionStrategy), versionSupplier,
                fsObsFactorySupplier.get());

        for (MusicPolicy musicPolicy : policies) {
            musicPolicy.informContext(configClient.getContext());
        }

        // If model initialisation fails, the data files for this version are cleared and
        // initialisation is tried once more. A second failure is logged as fatal and aborts
        // construction with IllegalStateException, and an IOException from either attempt
        // propagates unchanged.
        try {
            initMusicLibrary(musicPolicyConfigurationProvider, musicDirectories, configClient);
        } catch (MusicModelInitialisationException e) {
            LOG.warn("Detected music model initialisation problem. Will clear data files and rescan");
            configClient.clearDataFiles(versionSupplier.get());
            try {
                initMusicLibrary(musicPolicyConfigurationProvider, musicDirectories, configClient);
            } catch (MusicModelInitialisationException e1) {
                String msg = "Couldn't initialise music model after deleting and retrying";
                LOG.fatal(msg, e1);
                throw new IllegalStateException(msg, e1);
            }
        }

        startPeriodicMonitor();

        final PlatformState platformState = musicPolicyConfigurationProvider.getPlatformState();
        // A null state, or any state other than LISTENING, leaves the client built and initialised
        // but not started.
        if ((platformState != null) && platformState.equals(PlatformState.LISTENING)) {
            configClient.start();
        }
    }

    /**
     * Each create call builds a fresh suggestion mapper over stores in the current working files
     * for the given version. It then takes a strategy from the supplier, configures it with that
     * mapper, client and monitor, and returns both as a pair. configClient is read from the field
     * when create runs, not when the factory is built.
     */
    private UntaggedRecognitionStrategyFactory untaggedRecognitionStrategyFactory(final Version version,
        final Supplier<UntaggedRecognitionStrategy> untaggedRecognitionStrategy) {
        return new UntaggedRecognitionStrategyFactory() {
            @Override
            public Tuple<UntaggedSuggestionMapper, UntaggedRecognitionStrategy> create(Client client,
                WriteableProgressMonitor pm) {
                final WriteableUntaggedSuggestionMapper mapper = new SuggestionStoreWriteableUntaggedSuggestionMapper(
                    UntaggedSuggestionStores.create(configClient.getCurrentWorkingFiles(version)));
                final UntaggedRecognitionStrategy theUntaggedRecognitionStrategy = untaggedRecognitionStrategy.get();
                theUntaggedRecognitionStrategy.configure(mapper, client, pm);
                return new Tuple<UntaggedSuggestionMapper, UntaggedRecognitionStrategy>(mapper,
                    theUntaggedRecognitionStrategy);
            }
        };
    }

    private static ConfigFileLocator configFileLocator() {
        ConfigFileLocator locator = new ConfigFileLocator();
        return locator;
    }

    /**
     * Sends the first-use event only when the locator finds no existing configuration.
     */
    private static void runFirstTimeUsage(Version version) {
        final boolean firstUse = !configFileLocator().hasConfiguration();
        if (firstUse) {
            Analytics.log(version, "bliss-first-use");
        }
    }

    /**
     * Schedules two tasks on monitorScheduler. Per ScheduledExecutorService, an exception thrown
     * out of a task stops that task's later runs.
     */
    private void startPeriodicMonitor() {
        monitorScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                detectDeadlocks();
            }

            private void detectDeadlocks() {
                final ThreadMXBean bean = ManagementFactory.getThreadMXBean();
                // Returns null when no threads are deadlocked, so nothing is logged in the usual
                // case.
                long[] threadIds = bean.findDeadlockedThreads();
                if (threadIds != null) {
                    ThreadInfo[] deadlockedThreads =
                        bean.getThreadInfo(threadIds, 15);
                    List<Long> lockOwnerThreads = Lists.newArrayListWithExpectedSize(deadlockedThreads.length);
                    StringWriter stackTraceWriter = new StringWriter();
                    for (ThreadInfo info : deadlockedThreads) {
                        stackTraceWriter.append(info.getThreadName()).append(" waiting on ")
                            .append(info.getLockName()).append(" (owned by ").append(info.getLockOwnerName())
                            .append(")\n");
                        // Lock owners outside the deadlocked set are collected so their stacks can
                        // be appended afterwards; owners inside the set are already printed by
                        // this loop.
                        if (!ArrayUtils.contains(threadIds, info.getLockOwnerId())) {
                            lockOwnerThreads.add(info.getLockOwnerId());
                        }

                        StackTraceElement[] stack = info.getStackTrace();
                        LangUtils.writeStackTrace(stack, stackTraceWriter);
                    }

                    if (!lockOwnerThreads.isEmpty()) {
                        stackTraceWriter.append("Will output additional lock owner thread stacks\n");
                        for (ThreadInfo info : bean.getThreadInfo(Longs.toArray(lockOwnerThreads), 15)) {
                            StackTraceElement[] stack = info.getStackTrace();
                            LangUtils.writeStackTrace(stack, stackTraceWriter);
                        }
                    }

                    LOG.warn(stackTraceWriter.toString());
                }
            }
        }, 10, 10, TimeUnit.MINUTES);

        monitorScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                heapDumpIfHighMemoryUseOrCommandLineSwitch();
            }

            private void heapDumpIfHighMemoryUseOrCommandLineSwitch() {
                // Dump names start with this session's prefix, so the check below counts only
                // dumps from this run.
                final String heapdumpPrefix = "bliss.heapdump." + SESSION_ID + ".";
                File periodicHeapDumpDirectory = BlissSystemProperties.getPeriodicHeapDumpDirectory();

                MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
                MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
                // Fraction of the maximum heap in use: with 900 MB used of 1000 MB it is 0.9, and
                // a threshold of 0.85 lets the dump go ahead. When the JVM defines no maximum,
                // getMax returns -1, the ratio is negative and the task returns early.
                double usedRatio = ((double) heapMemoryUsage.getUsed()) / heapMemoryUsage.getMax();

                if (usedRatio < BlissSystemProperties.getPeriodicHeapDumpThreshold()) {
                    return;
                }

                // FalseFileFilter for directories keeps the search to the top level of the dump
                // directory.
                Collection<?> extantHeapDumps =
                    FileUtils.listFiles(periodicHeapDumpDirectory, new PrefixFileFilter(heapdumpPrefix), FalseFileFilter.INSTANCE);

                // With oneHeapDumpPerRun set, any earlier dump from this session suppresses
                // further ones; without it, a dump is written on every run above the threshold.
                if (!extantHeapDumps.isEmpty() && BlissSystemProperties.oneHeapDumpPerRun()) {
                    return;
                }

                LOG.warn("Used memory ratio, at " + (usedRatio * 100) + "%, more than "
                    + (BlissSystemProperties.getPeriodicHeapDumpThreshold() * 100) + "% of total, generating heap dump");
                // The timestamp suffix keeps repeated dumps within one session distinct.
                MemoryUtils.dumpHeap(new File(periodicHeapDumpDirectory, heapdumpPrefix + System.currentTimeMillis()
                    + ".hprof"));
            }
        }, 0, BlissSystemProperties.getPeriodicHeapDumpPeriod(), TimeUnit.SECONDS);
    }

    /**
     * Initialisation is skipped entirely when the provider has no music directory. The non-null
     * check calls getMusicDirectory again rather than testing the iterable that was passed in.
     */
    private void initMusicLibrary(MusicPolicyConfigurationProvider musicPolicyConfigurationProvider,
        Iterable<String> musicDirectories, ConfigurationClientImpl configClient) throws IOException,
        MusicModelInitialisationException {
        if (musicPolicyConfigurationProvider.getMusicDirectory() != null) {
            configClient.init(musicDirectories);
        }
    }

    /**
     * Writes the version to both stdout and the log, then every system property in sorted order,
     * then the maximum heap in bytes.
     */
    private static void printInfo(Version version) {
        System.out.println(("bliss version: " + version.getAsString()));
        LOG.info(("bliss version: " + version.getAsString()));

        List<Map.Entry<Object, Object>> list = SystemUtils.getSortedSystemPropertiesEntries();
        for (Map.Entry<Object, Object> entry : list) {
            LOG.info(entry.getKey() + "=" + entry.getValue());
        }
        LOG.info(("Maximum memory usage (bytes) = " + ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax()));
    }

    /**
     * Builds the array on the first call only, in the order file organisation, tag type, tag sync,
     * cover art, then the null policy. The tag sync and cover art policies keep the suppliers from
     * that first call.
     */
    private static MusicPolicy[] getPolicies(Supplier<TagSource> tagSourceSupplier,
        Supplier<WebCoverArtLookupStrategy> coverArtLookupSupplier,
        Supplier<Set<RegexRuleScript>> regexRuleScriptSupplier) {
        if (policies == null) {
            policies =
                new MusicPolicy[] {
                    fileOrgPolicy,
                    tagTypePolicy,
                    new TagSyncPolicy(tagSourceSupplier, regexRuleScriptSupplier),
                    new CoverArtPolicy(coverArtLookupSupplier),
                    NullMusicPolicy.INSTANCE };
        }
        return policies;
    }

    private int getShutdownMonitorPort() {
        return SHUTDOWN_PORT;
    }

    /**
     * The scheduler is stopped first with shutdownNow, which interrupts any running check. Client
     * shutdown then gets at most 30 seconds on a separate thread and is interrupted on timeout. A
     * timeout or any Exception it throws is logged, not rethrown.
     */
    public void shutdown() {
        monitorScheduler.shutdownNow();
        try {
            new SimpleTimeLimiter().callWithTimeout(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    configClient.shutdown();
                    return null;
                }
            }, 30, TimeUnit.SECONDS, true);
        } catch (Exception e) {
            LOG.warn("Exception while waiting 30seconds for platform to shutdown", e);
        }
    }

    public ConfigurationClientImpl getConfigClient() {
        return configClient;
    }

    public PerFixLicenceStore getLicenceStore() {
        return licenceStore;
    }

    public PolicyCommandExecutor getExecutor() {
        return executor;
    }

}
