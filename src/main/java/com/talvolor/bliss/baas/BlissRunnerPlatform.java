/*
 * Defines the platform a runner works against and its production version. The builder creates a
 * ProductionPlatform and may replace its default lookup service. Callers must call
 * resetStorageNodes before blissPlatform. Each reset ends the previous parts, gives the shared
 * factory and filesystem the new nodes, and builds a tag index and music model in fresh unique
 * working files. end shuts these down and deletes their directory. responseBrokerProvider gives
 * each album a broker that answers cover-art policy queries through the lookup service.
 */
package com.talvolor.bliss.baas;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.apache.commons.httpclient.HttpClientConfigurations;
import com.talvolor.bliss.client.NullClient;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.MapDbMusicModel;
import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.AlbumQuery;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.onemusicapi.OneMusicApiInformationSource;
import com.talvolor.bliss.music.policy.NullPolicyContext;
import com.talvolor.bliss.music.policy.PolicyContext;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicyContext;
import com.talvolor.bliss.music.policy.coverartpolicy.LookupServiceCoverArtAlbumLookup;
import com.talvolor.bliss.music.policy.coverartpolicy.StubCoverArtPolicyContext;
import com.talvolor.bliss.music.tagged.mapper.model.TagStoreBackedMusicModel;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.activity.ActivityStreams;
import com.talvolor.bliss.platform.lookup.ImmediateReleaseLookupService;
import com.talvolor.bliss.platform.lookup.LookupResult;
import com.talvolor.bliss.platform.lookup.LookupService;
import com.talvolor.bliss.platform.lookup.QueryModifier;
import com.talvolor.bliss.platform.lookup.WriteableLookupService;
import com.talvolor.bliss.platform.model.NullProgressMonitor;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.model.StubPlatform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.storage.model.NullStorageNotificationBusNotifiable;
import com.talvolor.bliss.platform.tagindex.MapDbTagIndex;
import com.talvolor.bliss.platform.tagindex.model.DefaultTaggedCommandFactory;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.platform2.PlumbedStorageSubsystem;
import com.talvolor.bliss.platform2.WorkingFilesBuilder;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtConstraintsProperty;
import com.google.common.collect.ImmutableList;

import java.net.URL;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.httpclient.Header;
import org.apache.commons.io.FileUtils;

public interface BlissRunnerPlatform {
	
	static Builder productionBuilder() throws MusicModelInitialisationException {
		return new Builder();
	}

	void resetStorageNodes(Collection<? extends StorageNode> allSns) throws MusicModelInitialisationException;
	
	Platform blissPlatform();
	
	Function<Album, ResponseBroker> responseBrokerProvider();

	void end() throws InterruptedException;

	public static class Builder {

		/**
		 * Empty means the platform keeps the lookup service it builds for itself.
		 */
		private Optional<WriteableLookupService<ReleaseDescription, ? extends AlbumInfo>> ls = Optional.empty();
		
		public Builder withLookupService(WriteableLookupService<ReleaseDescription, ? extends AlbumInfo> ls) {
			// Passing null leaves the default in place.
			this.ls = Optional.ofNullable(ls);
			return this;
		}
		
		public BlissRunnerPlatform build() throws MusicModelInitialisationException {
			ProductionPlatform productionPlatform = new ProductionPlatform();
			// withLookupService returns the same instance, so a supplied service simply overwrites
			// the default.
			productionPlatform = ls.map(productionPlatform::withLookupService).orElse(productionPlatform);
			return productionPlatform;
		}

	}
	
	public static class ProductionPlatform implements BlissRunnerPlatform {
		
		/**
		 * The factory and filesystem are created once and kept across resets; each reset replaces
		 * only their nodes.
		 */
		private BaasStorageNodeFactory snf;
		private BaasFilesystem fs;
		/**
		 * Stays false until the first reset, and blissPlatform checks it.
		 */
		private boolean initialised = false;

		private WorkingFiles workingFiles;
		private TagIndex ti;
		private WriteableMusicModel musicModel;
		private TaggedModel taggedModel;
		private WriteableLookupService<ReleaseDescription, ? extends AlbumInfo> ls;

		ProductionPlatform() {
			this.snf = new BaasStorageNodeFactory(ImmutableList.<StorageNode>of());
			this.fs = BaasFilesystem.empty();
			// The default lookup service is built here, even when the builder later replaces it.
			this.ls = lookupService();
		}
		
		public ProductionPlatform withLookupService(WriteableLookupService<ReleaseDescription, ? extends AlbumInfo> ls) {
			this.ls = ls;
			return this;
		}
		
		@Override
		public void resetStorageNodes(Collection<? extends StorageNode> allSns) throws MusicModelInitialisationException {
			// Parts from an earlier reset are shut down and their working files deleted first.
			try {
				// On the first reset end does nothing, since no tag index exists yet.
				end();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and carries on with the reset.
				Thread.currentThread().interrupt();
			}
			snf.setStorageNodes(allSns);
			fs.setStorageNodes(allSns);
			// Fresh working files on every reset, so the music model starts empty; end deletes
			// them, so nothing is persisted.
			workingFiles = new WorkingFilesBuilder().ensureUnique().build();
			// The tag index resolves nodes through snf, so the factory must hold the new nodes
			// before this step.
			ti = tagIndex(snf, workingFiles);
			musicModel = musicModel(workingFiles);
			taggedModel = taggedModel(ti);
			initialised = true;
		}
		
		@Override
		public Platform blissPlatform() {
			if(!initialised) {
				throw new IllegalStateException("Not initialised");
			}
			// A new Platform is assembled on each call from the parts of the latest reset.
			return platform(snf, musicModel, taggedModel, ti, ls, fs);
		}
		
		@Override
		public Function<Album, ResponseBroker> responseBrokerProvider() {
			// The album is captured, so each broker serves that one album.
			return album -> new ResponseBroker() {
				
				@SuppressWarnings("unchecked")
				@Override
				public <C extends PolicyContext,R> Iterable<? extends R> returnFromContext(Class<C> class1, com.google.common.base.Function<C,Iterable<? extends R>> function) {
					return function.apply((C) getContext(album, class1));
				}

				private PolicyContext getContext(Album c1, Class<? extends PolicyContext> class1) {
					// Matches the exact class only. Any other requested class, subclasses
					// included, gets NullPolicyContext.
					if(class1==CoverArtPolicyContext.class) {
						// Reads the ls field when the context is built, so it uses whichever
						// lookup service is current at that time.
						return StubCoverArtPolicyContext.create()
								.withLookup(
									new LookupServiceCoverArtAlbumLookup(ls)
								)
								.withAlbum(c1)
								;
					}
					return NullPolicyContext.INSTANCE;
				}
				
			};
		}
		
		static TaggedModel taggedModel(TagIndex ti) {
			return new TagStoreBackedMusicModel(ti);
		}

		static TagIndex tagIndex(StorageNodeFactory snFactory, WorkingFiles workingFiles) {
			return MapDbTagIndex.create(workingFiles, new DefaultTaggedCommandFactory(), snFactory);
		}

		static WriteableMusicModel musicModel(WorkingFiles workingFiles) throws MusicModelInitialisationException {
			// Activities are kept in memory, while the model's data lives in the working files.
			return new MapDbMusicModel(ActivityStreams.inMemory(), workingFiles);
		}

		private static WriteableLookupService<ReleaseDescription, AlbumInfo> lookupService() {

			// Every query is extended to include cover art constraints.
			return noop(
						new ImmediateReleaseLookupService(
							new OneMusicApiInformationSource(),
							new QueryModifier() {
								@Override
								public AlbumQuery modify(AlbumQuery query) {
									return query.include(
											new CoverArtConstraintsProperty()
									);
								}
							},
							httpClient()
						)
				);
		}

		static Platform platform(
			StorageNodeFactory snf, WriteableMusicModel wmm, TaggedModel tm,
			TagIndex ti,
			WriteableLookupService<ReleaseDescription, ? extends AlbumInfo> ls,
				BaasFilesystem baasFilesystem
		) {
			// Wires a storage subsystem from the factory, tag index and both models, with null
			// progress, notification and client parts. Then it sets the tagged model and lookup
			// service.
			return 
				StubPlatform.INSTANCE
				.withStorageSubsystem(
							new PlumbedStorageSubsystem(snf, NullProgressMonitor.INSTANCE, ti, tm, wmm, NullStorageNotificationBusNotifiable.INSTANCE, NullClient.INSTANCE, ImmutableList.of())
						)
						.withTaggedModel(tm)
						.withLookupService(ls);
		}

		static HttpClientConfiguration httpClient() {
			// Every request carries a fixed User-Agent header.
			return HttpClientConfigurations
					.withHeaders(
						new Header("User-Agent", "BaaS +https://www.musictagger.example")
					);
		}

		/**
		 * The lookup service as a writeable one whose linked releases are never kept.
		 */
		static <T, R extends AlbumInfo> WriteableLookupService<T, R> noop(LookupService<T, R> ls) {
			return new WriteableLookupService<T, R>() {
				// Apart from linked releases, every call goes straight to the wrapped service.
				@Override
				public LookupResult<R> lookup(T subject) {
					return ls.lookup(subject);
				}

				@Override
				public com.google.common.base.Optional<LookupResult<R>> peek(T subject) {
					return ls.peek(subject);
				}

				@Override
				public void flush(T subject) {
					ls.flush(subject);
				}

				@Override
				public void flush() {
					ls.flush();
				}

				@Override
				public void shutdown() {
					ls.shutdown();
				}

				@Override
				public void setLinkedReleases(T subject, Iterable<URL> linkedReleases) {
				}

				@Override
				public void unsetLinkedReleases(T subject) {
				}
			};
		}

		@Override
		public void end() throws InterruptedException {
			// ti, musicModel and workingFiles are set together in a reset, so a null ti means no
			// reset has run and there is nothing to stop.
			if(null!=ti) {
				ti.shutdown();
				musicModel.shutdown();
				// Deletes the directory holding the tag index file. deleteQuietly ignores any
				// failure to delete.
				FileUtils.deleteQuietly(workingFiles.tagIndexFile().getParentFile());
			}
		}
		
	}

}
