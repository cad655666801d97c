/*
 * Runs as an immediate OSGi declarative-services component that collects injected services into
 * fields, starts Main from them on activation, and then registers three services that Main
 * exposes. The bind methods fill the fields that activate reads, so a value reaches Main only if
 * it was bound before activation. The one exception is the regex script set, which is handed over
 * as the same live set object. The static lastContext lets the cover art supplier find this
 * component again on first use. Deactivation shuts Main down and withdraws the registrations,
 * while shutdown stops the whole framework.
 */
package com.talvolor.bliss.main;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.licence.PerFixLicenceStore;
import com.talvolor.bliss.music.info.InformationSource;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.info.tagsource.impl.AggregatedTagSource;
import com.talvolor.bliss.music.info.tagsource.impl.InformationTagSource;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;
import com.talvolor.bliss.music.policy.coverartpolicy.NullWebCoverArtLookupStrategy;
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript;
import com.talvolor.bliss.music.policy2.PerFixLicensedPolicyCommandExecutor;
import com.talvolor.bliss.platform.model.Version;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserverFactory;
import com.talvolor.bliss.platform.util.HttpClientConfigurations;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;
import com.talvolor.bliss.untagged.UntaggedRecognitionStrategy;
import com.talvolor.util.Tuple;
import com.talvolor.util.TupleFunctions;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

@Component(immediate=true)
public class PlatformImpl implements Platform {
  private static final Logger LOG = Logger.getLogger(PlatformImpl.class);
  private Main main;
  private ServiceRegistration clientService;
  private ServiceRegistration licenceStoreService;
  private ServiceRegistration cmdExecutorService;
  private Version currentVersion;
  private TagSource tagSource;
  private WebCoverArtLookupStrategy webCoverArtLookupStrategy;
  private MusicPolicyConfigurationProvider musicPolicyConfigurationProvider;
  private UntaggedRecognitionStrategy untaggedRecognitionStrategy;
  /**
   * Pairs each source's "order" service property with the source. activate sorts a copy of this
   * list, so sources added or removed later do not change the tag source Main was started with.
   */
  private List<Tuple<Integer, InformationSource>> infoSources = Lists.newArrayList();
  private Set<RegexRuleScript> regexScripts = Sets.newHashSet();
  private FileSystemObserverFactory fsObs;
  /**
   * Static so the nested supplier, which holds no reference to this instance, can reach the
   * framework. It is set at the end of activate and read by that supplier and by shutdown.
   */
  private static BundleContext lastContext;

  @Activate
  public void activate(BundleContext context) throws IOException {
    // All suppliers except the cover art one hold instances fixed at this point. The sources are
    // sorted by Ordering.natural over TupleFunctions.A(), and each becomes an InformationTagSource
    // configured through HttpClientConfigurations with the current version. The resulting array is
    // joined into one AggregatedTagSource.
    this.main = Main.startup(
        new String[0],
        currentVersion,
        Suppliers.ofInstance((TagSource) new AggregatedTagSource(
            Iterables.toArray(
                Iterables.transform(
                    Ordering.natural()
                        .onResultOf(TupleFunctions.<Integer, InformationSource>A())
                        .sortedCopy(infoSources),
                    new Function<Tuple<Integer, InformationSource>, InformationTagSource>() {
                      public InformationTagSource apply(
                          com.talvolor.util.Tuple<Integer, InformationSource> from) {
                        return new InformationTagSource(
                            from.b,
                            HttpClientConfigurations.userAgentAndAcceptGzip(currentVersion));
                      }
                    }),
                InformationTagSource.class))),
        Suppliers.ofInstance((Set<RegexRuleScript>) regexScripts),
        Suppliers.memoize(new WebCoverArtLookupStrategySupplier()),
        Suppliers.ofInstance(musicPolicyConfigurationProvider),
        Suppliers.ofInstance(untaggedRecognitionStrategy),
        Suppliers.ofInstance(fsObs));
    clientService = context.registerService(Client.class, main.getConfigClient(), new Hashtable<String, Object>());
    licenceStoreService = context.registerService(PerFixLicenceStore.class, main.getLicenceStore(), new Hashtable<String, Object>());
    // The executor from Main is cast, so activation throws ClassCastException if it is not a
    // PerFixLicensedPolicyCommandExecutor.
    cmdExecutorService = context.registerService(PerFixLicensedPolicyCommandExecutor.class, (PerFixLicensedPolicyCommandExecutor) main.getExecutor(), new Hashtable<String, Object>());
    lastContext = context;
  }

  /**
   * Reaches the component through the registered Platform service and reads its cover art field
   * directly. ungetService in the finally block releases the service use after the read. A missing
   * service yields the null strategy after a warning.
   */
  static private class WebCoverArtLookupStrategySupplier implements
      Supplier<WebCoverArtLookupStrategy>, Serializable {
    @Override
    public WebCoverArtLookupStrategy get() {
      ServiceReference<Platform> serviceReference = lastContext.getServiceReference(Platform.class);
      Object service = lastContext.getService(serviceReference);
      if (service != null) {
        try {
          return PlatformImpl.class.cast(service).webCoverArtLookupStrategy;
        } finally {
          lastContext.ungetService(serviceReference);
        }
      } else {
        LOG.warn("Couldn't find platform service to return " + WebCoverArtLookupStrategy.class.getSimpleName());
        return NullWebCoverArtLookupStrategy.INSTANCE;
      }
    }
  }

  @Deactivate
  public void stop(BundleContext context) {
    // Every step is null-checked so deactivation still works when activate failed before creating
    // Main or before registering a given service.
    if (main != null)
      main.shutdown();
    if (clientService != null) {
      clientService.unregister();
    }
    if (licenceStoreService != null) {
      licenceStoreService.unregister();
    }
    if (cmdExecutorService != null) {
      cmdExecutorService.unregister();
    }
    LOG.info(context.getBundle().getSymbolicName() + " stopped");
  }

  @Reference
  public void setCurrentVersion(Version version) {
    currentVersion = version;
  }

  /**
   * Dynamic multiple binding, limited to services with getTags=true. The "order" property must be
   * an Integer, or the cast throws.
   */
  @Reference(target = "(getTags=true)", type='*')
  public void addInformationSource(
      InformationSource infoSource,
      Map<String, ?> serviceProps) {
    infoSources.add(Tuple.<Integer, InformationSource> create(
        (Integer) serviceProps.get("order"), infoSource));
  }

  /**
   * Builds a tuple from the same order property and source, then removes an entry equal to it from
   * the list.
   */
  public void removeInformationSource(InformationSource infoSource,
      Map<String, ?> serviceProps) {
    infoSources.remove(Tuple.<Integer, InformationSource> create(
        (Integer) serviceProps.get("order"), infoSource));
  }

  @Reference(target = "(rootLookupStrategy=true)")
  public void setCoverArtLookupStrategy(
      WebCoverArtLookupStrategy webCoverArtLookupStrategy) {
    this.webCoverArtLookupStrategy = webCoverArtLookupStrategy;
  }

  @Reference
  public void setMusicPolicyConfigurationProvider(MusicPolicyConfigurationProvider musicPolicyConfigurationProvider) {
    this.musicPolicyConfigurationProvider = musicPolicyConfigurationProvider;
  }

  @Reference
  public void setUntaggedRecognitionStrategy(UntaggedRecognitionStrategy urs) {
    untaggedRecognitionStrategy = urs;
  }

  @Reference
  public void setFileSystemObserverFactory(FileSystemObserverFactory fsObs) {
    this.fsObs = fsObs;
  }

  /**
   * Dynamic multiple binding; a script already in the set is not added twice.
   */
  @Reference(type='*')
  public void addRegexRuleScript(RegexRuleScript script, Map<String, ?> serviceProps) {
    regexScripts.add(script);
  }

  public void removeRegexRuleScript(RegexRuleScript script, Map<String, ?> serviceProps) {
    regexScripts.remove(script);
  }

  /**
   * Stopping bundle 0, the system bundle, brings the whole OSGi framework down. If that throws, or
   * no context was ever stored, the process exits with status 0 instead.
   */
  @Override
  public void shutdown() {
    if (main != null) {
      this.main.shutdown();
    }
    if (lastContext != null) {
      try {
        lastContext.getBundle(0).stop();
      } catch (BundleException e) {
        LOG.error("Failed to stop system bundle, attempting system.exit", e);
        System.exit(0);
      }
    } else {
      LOG.error("Failed to stop system bundle because had no BundleContext");
      System.exit(0);
    }
  }
}
