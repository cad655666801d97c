/*
 * Hands out one lazily built lookup service for each broker, and replaces the broker when a
 * policy's query modifier changes. A broker starts either with no config, which uses the identity
 * query modifier, or from a map of policy names to query modifiers. configUpdated flushes the
 * cached service. When the change matters, it also shuts that service down and returns a new
 * broker, which builds its own service on the next getLookupService call. Callers must keep the
 * returned broker. Each built service pairs an immediate release lookup with a function that turns
 * a release description into a string.
 */
package com.talvolor.bliss.client.impl;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InformationSource;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.lookup.AggregatedQueryModifier;
import com.talvolor.bliss.platform.lookup.AggregatedQueryModifier$;
import com.talvolor.bliss.platform.lookup.IdentityQueryModifier$;
import com.talvolor.bliss.platform.lookup.ImmediateReleaseLookupService;
import com.talvolor.bliss.platform.lookup.LookupService;
import com.talvolor.bliss.platform.lookup.QueryModifier;
import com.talvolor.bliss.platform.lookup.WriteableLookupService;
import com.talvolor.bliss.platform.lookup.mapdb.MapDbLookupService;
import com.talvolor.util.Option;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import scala.runtime.AbstractFunction1;

interface LookupServiceBroker {
  public WriteableLookupService<ReleaseDescription, AlbumInfo> getLookupService(InformationSource is, HttpClientConfiguration httpConfig, WorkingFiles wFiles);

  public LookupServiceBroker configUpdated(MusicPolicyName name, QueryModifier queryModifier);

  public void shutdown();

  static class LookupServiceBrokers {
    public static LookupServiceBroker noConfig() {
      return new NoConfigLookupServiceBroker();
    }

    public static LookupServiceBroker fromConfig(Map<MusicPolicyName, QueryModifier> queryModifiers) {
      return new StatefulConfigLookupServiceBroker(queryModifiers);
    }
  }

  /**
   * The service is created on the first getLookupService call and then reused. Later calls ignore
   * their arguments and return the same instance. Creation happens under the lock on this, so
   * concurrent first calls build only one service.
   */
  static abstract class CachingLookupServiceBroker implements LookupServiceBroker {
    /**
     * Stays absent until the first getLookupService call. While it is absent, flushLookupService
     * and shutdown do nothing.
     */
    private Optional<WriteableLookupService<ReleaseDescription, AlbumInfo>> ls = Optional.absent();

    @Override
    public WriteableLookupService<ReleaseDescription, AlbumInfo> getLookupService(InformationSource is, HttpClientConfiguration httpConfig, WorkingFiles wFiles) {
      synchronized (this) {
        if (!ls.isPresent()) {
          ls = Optional.of(create(is, httpConfig, wFiles));
        }
      }
      return ls.get();
    }

    /**
     * Hook for each subclass to build its service. It is called at most once for each broker
     * instance.
     */
    protected abstract WriteableLookupService<ReleaseDescription, AlbumInfo> create(InformationSource is, HttpClientConfiguration httpConfig, WorkingFiles wFiles);

    protected void flushLookupService() {
      // asSet yields an empty or one-element set, so this loop runs zero or one times.
      for (LookupService<ReleaseDescription, AlbumInfo> lookupService : ls.asSet()) {
        lookupService.flush();
      }
    }

    public void shutdown() {
      for (LookupService<ReleaseDescription, AlbumInfo> lookupService : ls.asSet()) {
        lookupService.shutdown();
      }
    }
  }

  static class NoConfigLookupServiceBroker extends CachingLookupServiceBroker {

    @Override
    protected WriteableLookupService<ReleaseDescription, AlbumInfo> create(InformationSource is, HttpClientConfiguration httpConfig, WorkingFiles wFiles) {
      return StatefulConfigLookupServiceBroker.createLookupService(is, httpConfig, IdentityQueryModifier$.MODULE$, wFiles);
    }

    @Override
    public LookupServiceBroker configUpdated(MusicPolicyName name, QueryModifier queryModifier) {
      // Flushes before shutting down. The replacement broker's map holds only this one policy, and
      // Guava's ImmutableMap.of rejects a null name or modifier.
      flushLookupService();
      shutdown();
      return LookupServiceBrokers.fromConfig(ImmutableMap.<MusicPolicyName, QueryModifier>of(name, queryModifier));
    }
  }

  /**
   * Combines all configured modifiers into one aggregated modifier, and only does so when the
   * service is first built.
   */
  static class StatefulConfigLookupServiceBroker extends CachingLookupServiceBroker {
    private final Map<MusicPolicyName, QueryModifier> policyToQmMap;

    public StatefulConfigLookupServiceBroker(Map<MusicPolicyName, QueryModifier> queryModifiers) {
      // Takes an immutable snapshot, so later changes to the caller's map have no effect on this
      // broker.
      this.policyToQmMap = ImmutableMap.copyOf(queryModifiers);
    }

    @Override
    protected WriteableLookupService<ReleaseDescription, AlbumInfo> create(InformationSource is, HttpClientConfiguration httpConfig, WorkingFiles wFiles) {
      AggregatedQueryModifier qm = AggregatedQueryModifier$.MODULE$.apply(this.policyToQmMap.values());
      return createLookupService(is, httpConfig, qm, wFiles);
    }

    @Override
    public LookupServiceBroker configUpdated(MusicPolicyName name, QueryModifier queryModifier) {
      // The flush happens in both branches, even when the broker is returned unchanged.
      flushLookupService();
      /* No modification means return this */
      if (Objects.equals(policyToQmMap.get(name), queryModifier)) {
        return this;
      }
      /* Else create a new configured */
      HashMap<MusicPolicyName, QueryModifier> mutable = Maps.newHashMap(policyToQmMap);
      mutable.put(name, queryModifier);
      // The old service is shut down before the new broker is handed back. The new broker builds
      // its own service lazily.
      shutdown();
      return new StatefulConfigLookupServiceBroker(mutable);
    }

    /**
     * Used by both subclasses. Only the query modifier passed in differs between them.
     */
    private static WriteableLookupService<ReleaseDescription, AlbumInfo> createLookupService(InformationSource is, HttpClientConfiguration httpConfig, QueryModifier qm, WorkingFiles wFiles) {
      return MapDbLookupService.apply
        (wFiles,
          new ImmediateReleaseLookupService(is, qm, httpConfig),
          new AbstractFunction1<ReleaseDescription, String>() {
            @Override
            public String apply(ReleaseDescription releaseDescription) {
              Option<Album> optAlbum = releaseDescription.getAlbum();
              // When the description has an album, the string comes from that album's artist-based
              // form. Otherwise it falls back to the description's toString.
              if (optAlbum.populated()) {
                return ModelUtils.getAlbumByArtistString(optAlbum.get());
              }
              return releaseDescription.toString();
            }
          }
        );
    }
  }

}
