/*
 * Hands out one lazily built, writeable lookup service for release descriptions, stored in a map
 * store under the working files, and swaps brokers when a policy's query modifier changes. The
 * service is created on the first getLookupService call from that call's arguments and cached for
 * the broker's lifetime. Callers must keep the broker that configUpdated returns, because an
 * update may produce a new broker whose service slot is still empty; the old broker's service is
 * flushed and, when replaced, shut down. The no-config broker uses an identity modifier. The
 * stateful broker folds every policy's modifier into one aggregated modifier when it builds its
 * service.
 */
package com.talvolor.bliss.client.impl;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.AlbumFunctions;
import com.talvolor.bliss.model.impl.ArtistImpl;
import com.talvolor.bliss.music.conceptual.model.Albums;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InformationSource;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.ReleaseDescriptions;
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
import com.talvolor.util.function.MoreFunctions;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Updates never change a broker's modifiers in place: configUpdated returns either this broker
 * (unchanged config) or a new one.
 */
interface LookupServiceBroker {

    /**
     * @param informationSource
     * @param httpCfg
     * @param path used to build disk based lookup service
     * @return the lookup service for the combined configuration
     */
    WriteableLookupService<ReleaseDescription, AlbumInfo> getLookupService(InformationSource informationSource, HttpClientConfiguration httpCfg, WorkingFiles path);

    /**
     * State has changed in the given policy with the given
     * name, and the query modifier
     * @return the lookup service broker implementation at the end of update
     */
    LookupServiceBroker configUpdated(MusicPolicyName name, QueryModifier queryModifier);

    /**
     * Shutdown any underlying resources associated with the lookup service broker
     */
    void shutdown();

    class LookupServiceBrokers {

        public static LookupServiceBroker noConfig() {
            // Starting point before any policy has reported; its first configUpdated call moves to
            // a stateful broker.
            return new NoConfigLookupServiceBroker();
        }

        public static LookupServiceBroker fromConfig(Map<MusicPolicyName, QueryModifier> queryModifiers) {
            // The map is copied into an ImmutableMap, so later changes to the caller's map do not
            // reach the broker, and null keys or values are rejected.
            return new StatefulConfigLookupServiceBroker(queryModifiers);
        }

    }

    abstract class CachingLookupServiceBroker implements LookupServiceBroker {

        /**
         * Absent until the first getLookupService call; only initLs sets it and nothing clears it,
         * so later calls return the same instance whatever arguments they pass.
         */
        private Optional<WriteableLookupService<ReleaseDescription, AlbumInfo>> ls = Optional.absent();

        @Override
        public WriteableLookupService<ReleaseDescription, AlbumInfo> getLookupService(InformationSource informationSource,
                                                                                      HttpClientConfiguration httpConfiguration,
                                                                                      WorkingFiles path) {
            // Only the first call's arguments matter; the lock in initLs stops two concurrent
            // first calls from each creating a service.
            initLs(informationSource, httpConfiguration, path);
            return ls.get();
        }

        private void initLs(InformationSource informationSource, HttpClientConfiguration httpConfiguration, WorkingFiles path) {
            synchronized (this) {
                if (ls.isPresent() == false) {
                    this.ls = Optional.of(create(informationSource, httpConfiguration, path));
                }
            }
        }

        /**
         * Called at most once per broker, under the lock in initLs; subclasses decide which query
         * modifier the new service gets.
         */
        protected abstract WriteableLookupService<ReleaseDescription, AlbumInfo> create(InformationSource informationSource, HttpClientConfiguration httpConfiguration, WorkingFiles path);

        /**
         * call before configuration is re-set during updates
         */
        protected void flushLookupService() {
            // Does nothing when no service has been created yet.
            if (this.ls.isPresent()) {
                // asSet holds zero or one element, so the loop flushes the single cached service;
                // the broker keeps that same instance afterwards.
                for (LookupService<ReleaseDescription, AlbumInfo> lookupService : this.ls.asSet()) {
                    lookupService.flush();
                }
            }
        }

        @Override
        public void shutdown() {
            // Shuts the cached service down but leaves it cached, so the broker must not serve
            // lookups afterwards; both configUpdated paths that call this return a different
            // broker.
            for (LookupService<ReleaseDescription, AlbumInfo> lookupService : this.ls.asSet()) {
                lookupService.shutdown();
            }
        }

    }

    class NoConfigLookupServiceBroker extends LookupServiceBroker.CachingLookupServiceBroker {

        @Override
        protected WriteableLookupService<ReleaseDescription, AlbumInfo> create(InformationSource informationSource, HttpClientConfiguration httpConfiguration, WorkingFiles path) {
            // Uses the identity query modifier singleton in place of an aggregated one, with the
            // same map-store wiring as the stateful broker.
            return StatefulConfigLookupServiceBroker.createLookupService(informationSource, httpConfiguration, IdentityQueryModifier$.MODULE$, path);
        }

        @Override
        public LookupServiceBroker configUpdated(MusicPolicyName name, QueryModifier queryModifier) {
            // Always returns a new stateful broker holding just this one policy. This broker's
            // service is flushed and shut down here. ImmutableMap.of rejects a null name
            // or modifier.
            LookupServiceBroker next = LookupServiceBrokers.fromConfig(ImmutableMap.<MusicPolicyName, QueryModifier>of(name, queryModifier));
            // The next broker is built first, so if ImmutableMap.of throws, this broker's service
            // is left untouched.
            flushLookupService();
            shutdown();
            return next;
        }

    }

    class StatefulConfigLookupServiceBroker extends LookupServiceBroker.CachingLookupServiceBroker {

        /**
         * Immutable copy; the only source of modifiers for create and for the change check in
         * configUpdated.
         */
        private final Map<MusicPolicyName, QueryModifier> policyToQmMap;
        /**
         * Builds the service from source, HTTP config, aggregated modifier and path; the
         * one-argument constructor supplies createLookupService.
         */
        private final MoreFunctions.Function4<InformationSource, HttpClientConfiguration, QueryModifier, WorkingFiles, WriteableLookupService<ReleaseDescription, AlbumInfo>> lsCreator;

        public StatefulConfigLookupServiceBroker(Map<MusicPolicyName, QueryModifier> queryModifiers) {
            this(queryModifiers, StatefulConfigLookupServiceBroker::createLookupService);
        }

        /**
         * constructor with a supplied lookup service creator
         */
        public StatefulConfigLookupServiceBroker(Map<MusicPolicyName, QueryModifier> queryModifiers, MoreFunctions.Function4<InformationSource, HttpClientConfiguration, QueryModifier, WorkingFiles, WriteableLookupService<ReleaseDescription, AlbumInfo>> lsCreator) {
            this.policyToQmMap = ImmutableMap.copyOf(queryModifiers);
            this.lsCreator = lsCreator;
        }

        @Override
        protected WriteableLookupService<ReleaseDescription, AlbumInfo> create(InformationSource informationSource, HttpClientConfiguration httpConfiguration, WorkingFiles path) {
            // Only the map's values are combined, so the policy names take no part; e.g. policies
            // A and B give one aggregate of their two modifiers.
            AggregatedQueryModifier qm = AggregatedQueryModifier$.MODULE$.apply(policyToQmMap.values());
            return lsCreator.apply(informationSource, httpConfiguration, qm, path);
        }

        @Override
        public LookupServiceBroker configUpdated(MusicPolicyName name, QueryModifier queryModifier) {
            //flush pending state before this broker is replaced
            flushLookupService();
            // Example: with {A: q1}, update(A, q1) returns this broker and keeps its service,
            // while update(B, q2) yields a new broker holding {A: q1, B: q2}. An unknown name with
            // a null modifier also counts as unchanged, since get returns null.
            if (Objects.equals(policyToQmMap.get(name), queryModifier)) {
                return this;
            }
            // A mutable copy is needed because policyToQmMap is immutable; put replaces the entry
            // when the name already exists.
            Map<MusicPolicyName, QueryModifier> mutable = Maps.newHashMap(policyToQmMap);
            mutable.put(name, queryModifier);
            //destroy whats currently been created, so that the next caller triggers creation of a new instance
            shutdown();
            // The new broker starts with no service, so its next getLookupService builds one with
            // the updated aggregate; it uses the default creator rather than this broker's
            // lsCreator.
            return new StatefulConfigLookupServiceBroker(mutable);
        }

        private static WriteableLookupService<ReleaseDescription, AlbumInfo> createLookupService(InformationSource informationSource,
                                                                                                 HttpClientConfiguration httpConfiguration,
                                                                                                 QueryModifier qm,
                                                                                                 WorkingFiles path) {
            // Wraps the immediate lookup service in a map store under path; the two lambdas turn a
            // release into a String key and a key back into a release.
            return MapDbLookupService.apply(path,
                    new ImmediateReleaseLookupService(informationSource, qm, httpConfiguration),
                    (release) -> {
                        //cache key of just album and artist
                        ReleaseDescription r = (ReleaseDescription) release;
                        // The key is the album and artist joined by a NUL character through
                        // albumArtistString; a release with no album falls back to its toString.
                        return r.getAlbum().toJava().map(AlbumFunctions.albumArtistString("\0")).orElseGet(r::toString);

                    },
                    (key) -> {
                        //ensure that only album and artist is populated in lookup when decoded from data store
                        String s = (String) key;
                        // The first segment becomes the album title and the second the artist
                        // name; a key with no NUL separator makes the second next() throw
                        // NoSuchElementException.
                        Iterable<String> albumThenArtist = Splitter.on("\0").split(s);
                        Iterator<String> iterator = albumThenArtist.iterator();
                        return ReleaseDescriptions.justAlbum(Albums.build(
                                iterator.next(),
                                new ArtistImpl(iterator.next())));
                    });
        }
    }

}
