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
import com.talvolor.bliss.platform.lookup.ImmediateReleaseLookupService;
import com.talvolor.bliss.platform.lookup.QueryModifier;
import com.talvolor.bliss.platform.lookup.WriteableLookupService;
import com.talvolor.bliss.platform.model.NullProgressMonitor;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.model.StubPlatform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.bus.StorageBuses;
import com.talvolor.bliss.platform.storage.file.util.FileInfoDb;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.tagindex.XodusTagIndex;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.platform2.RxJavaStorageSubsystem;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtConstraintsProperty;
import com.talvolor.mapdb.MapDbExecutor;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.httpclient.Header;
import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Assembles a platform over an in-memory set of storage nodes. resetStorageNodes must run before
 * blissPlatform.
 */
public interface BlissRunnerPlatform {
	
	static Builder productionBuilder() throws MusicModelInitialisationException {
		return new Builder();
	}

	void resetStorageNodes(Collection<? extends StorageNode> allSns) throws MusicModelInitialisationException;
	
	Platform blissPlatform();
	
	Function<Album, ResponseBroker> responseBrokerProvider();

	void end() throws InterruptedException;

	public static class Builder {

		private Optional<WriteableLookupService<ReleaseDescription, AlbumInfo>> ls = Optional.empty();
		
		public Builder withLookupService(WriteableLookupService<ReleaseDescription, AlbumInfo> ls) {
			this.ls = Optional.ofNullable(ls);
			return this;
		}
		
		/**
		 * A lookup service given to the builder replaces the default created in the
		 * ProductionPlatform constructor. A null one keeps the default.
		 */
		public BlissRunnerPlatform build() throws MusicModelInitialisationException {
			ProductionPlatform productionPlatform = new ProductionPlatform();
			productionPlatform = ls.map(productionPlatform::withLookupService).orElse(productionPlatform);
			return productionPlatform;
		}

	}
	
	public static class ProductionPlatform implements BlissRunnerPlatform {
		
		private BaasStorageNodeFactory snf;
		private BaasFilesystem fs;
		private boolean initialised = false;

		private TagIndex ti;
		private WriteableMusicModel musicModel;
		private TaggedModel taggedModel;
		private WriteableLookupService<ReleaseDescription, AlbumInfo> ls;

		ProductionPlatform() {
			// Starts with no nodes, so the factory and filesystem resolve nothing until
			// resetStorageNodes.
			this.snf = new BaasStorageNodeFactory(ImmutableList.<StorageNode>of());
			this.fs = BaasFilesystem.empty();
			this.ls = lookupService();
		}
		
		public ProductionPlatform withLookupService(WriteableLookupService<ReleaseDescription, AlbumInfo> ls) {
			this.ls = ls;
			return this;
		}
		
		@Override
		public void resetStorageNodes(Collection<? extends StorageNode> allSns) throws MusicModelInitialisationException {
			// Factory and filesystem are updated before the tag index is built, because the index
			// is built from the factory.
			snf.setStorageNodes(allSns);
			fs.setStorageNodes(allSns);
			// A fresh heap database on every reset, so the music model starts empty and nothing is
			// persisted.
			DB db = DBMaker.newHeapDB().make();
			ti = tagIndex(snf);
			musicModel = musicModel(db);
			taggedModel = taggedModel(ti);
			// On the first reset this is set only after every part is built. If a constructor
			// fails, blissPlatform keeps throwing.
			initialised = true;
		}
		
		@Override
		public Platform blissPlatform() {
			if(!initialised) {
				throw new IllegalStateException("Not initialised");
			}
			// A new Platform is assembled on every call from the current parts.
			return platform(snf, musicModel, taggedModel, ti, ls, fs);
		}
		
		@Override
		public Function<Album, ResponseBroker> responseBrokerProvider() {
			// Only CoverArtPolicyContext gets a real context, backed by the lookup service and the
			// album. Every other context class gets NullPolicyContext.
			return album -> new ResponseBroker() {
				
				@SuppressWarnings("unchecked")
				@Override
				public <C extends PolicyContext,R> Iterable<R> returnFromContext(Class<C> class1, Function<C,Iterable<R>> function) {
					return function.apply((C) getContext(album, class1));
				}

				@Override
				protected PolicyContext getContext(Album c1, Class<? extends PolicyContext> class1) {
					if(class1==CoverArtPolicyContext.class) {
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

		static TagIndex tagIndex(StorageNodeFactory snFactory) {
			return new XodusTagIndex(snFactory);
		}

		static WriteableMusicModel musicModel(DB db) throws MusicModelInitialisationException {
			// Every request for a database returns the same db passed in.
			return new MapDbMusicModel(
				c1 -> db,
				null,
				() -> false,
				MapDbExecutor.sameThread()
				);
		}

		private static WriteableLookupService<ReleaseDescription, AlbumInfo> lookupService() {

			// The default lookup uses an empty file-info database and no per-node data. Every
			// query is extended to include cover art constraints.
			return WriteableLookupService
					.noop(
						new ImmediateReleaseLookupService(
							new OneMusicApiInformationSource(
								fileInfoDb(), 
								sn -> Optional.empty()
							),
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
			WriteableLookupService<ReleaseDescription, AlbumInfo> ls,
				BaasFilesystem baasFilesystem
		) {
			return 
				StubPlatform.INSTANCE
				.withStorageSubsystem(
							new RxJavaStorageSubsystem(snf, NullProgressMonitor.INSTANCE, NullClient.INSTANCE, tm, wmm, ti, StorageBuses.forStorageNodes(baasFilesystem.getStorageNodes()), (sns) -> {})
						)
						.withTaggedModel(tm)
						.withLookupService(ls);
		}

		static HttpClientConfiguration httpClient() {
			return HttpClientConfigurations
					.withHeaders(
						new Header("User-Agent", "BaaS +https://www.musictagger.example")
					);
		}

		static Supplier<FileInfoDb> fileInfoDb() {
			// Each call of the supplier yields a new empty FileInfoDb.
			return () -> FileInfoDb.empty();
		}

		@Override
		public void end() throws InterruptedException {
			// ti stays null until the first reset, so calling end before then does nothing.
			if(null!=ti) {
				ti.shutdown();
			}
		}
		
	}

}
