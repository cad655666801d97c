/*
 * Turns tagged-model events for albums into music model updates, leaving how each update is
 * carried out to the subclass through the ModelUpdateWork callback. An UpdateTagUpdate resolves
 * the album name and artist names from the tag store and queues one inferred update for that pair.
 * A RemoveTagUpdate deduces the artist and queues, in order: a no-op or inferred updates for the
 * same album name, then possibly deletions, then whatever the deletion strategy decides. Each
 * update is keyed by an AlbumArtistPair so the work sink knows which album it touches.
 */
package com.talvolor.bliss.music.conceptual;

import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.music.conceptual.model.AlbumArtistPair;
import com.talvolor.bliss.music.conceptual.model.AlbumTagStoreFacade;
import com.talvolor.bliss.music.conceptual.model.DefaultMusicModelDeletionStrategy;
import com.talvolor.bliss.music.conceptual.model.ModelUpdates;
import com.talvolor.bliss.music.conceptual.model.UnenforceableAlbum;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedListener;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

abstract class MusicModelTagListener implements TaggedListener {
	private static final Logger LOG = Logger.getLogger(MusicModelTagListener.class);
	
	private final WriteableMusicModel musicModel;
	private final TaggedModel taggedModel;
	
	public MusicModelTagListener(WriteableMusicModel musicModel, TaggedModel taggedModel) {
		this.musicModel = musicModel;
		this.taggedModel = taggedModel;
	}
	
	/**
	 * Binds one tagged album to the sink its updates go to. putWork() runs the subclass logic for
	 * that album, and every update it yields goes through addUpdate to the sink.
	 */
	abstract class TagUpdate {
		private final TaggedAlbum taggedAlbum;
		private final ModelUpdateWork updateWork;
		
		public TagUpdate(TaggedAlbum taggedAlbum, ModelUpdateWork updateWork) {
			this.taggedAlbum = taggedAlbum;
			this.updateWork = updateWork;
		}
		
		@Override
		public String toString() {
			return getClass().getSimpleName() + " for " + taggedAlbum.getName();
		}
		
		protected void putWork() {
			putWork(taggedAlbum);
		}
		
		protected abstract void putWork(TaggedAlbum taggedAlbum);
		
		protected void addUpdate(AlbumArtistPair album, ModelUpdates.ModelUpdate update) {
			updateWork.addUpdate(album, update);
		}
	}
	
	class UpdateTagUpdate extends TagUpdate {
		public UpdateTagUpdate(TaggedAlbum taggedAlbum, ModelUpdateWork updateWork) {
			super(taggedAlbum, updateWork);
		}

		@Override
		public void putWork(TaggedAlbum taggedAlbum) {
			final AlbumArtistPair albumArtistPair = lookupAlbumArtistPair(taggedAlbum);
			if (LOG.isDebugEnabled()) {
				LOG.debug(albumArtistPair);
			}
			// The update captures musicModel and the tagged album; running it is up to the sink,
			// not this method.
			addUpdate(albumArtistPair, new ModelUpdates.UpdateInferred(musicModel, taggedAlbum));
		}
	};
	
	
	class RemoveTagUpdate extends TagUpdate {
		public RemoveTagUpdate(TaggedAlbum taggedAlbum, ModelUpdateWork updateWork) {
			super(taggedAlbum, updateWork);
		}

		public void putWork(TaggedAlbum taggedAlbum)  {
			final TaggedArtist deducedArtist = taggedAlbum.deduceArtist();
			// Without a deduced artist no pair can be formed, so nothing at all is queued for this
			// album, not even the deletion strategy's updates.
			if (deducedArtist == null) {
				LOG.warn("No artists found for " + taggedAlbum + " so not attempting a remove operation");
				return;
			} 
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("taggedArtist for deleted album " + taggedAlbum.getName() + ": " + deducedArtist);
			}
			// First pass: if no other tagged album with this name and artist remains, a NullUpdate
			// is queued for the pair; otherwise each remaining album gets an UpdateInferred. For
			// example, deleting album X by A while two other X-by-A tagged albums still exist
			// queues two UpdateInferred entries under (X, A).
			sendModelUpdatesForAlbumArtist(taggedAlbum, deducedArtist, new Function<TaggedAlbum, ModelUpdates.ModelUpdateFromTagged> (){@Override public ModelUpdates.ModelUpdateFromTagged apply(TaggedAlbum input) {
				return new ModelUpdates.NullUpdate(input);
			}}, 
			new Function<TaggedAlbum, ModelUpdates.ModelUpdateFromTagged> (){
				@Override public ModelUpdates.ModelUpdateFromTagged apply(TaggedAlbum input) {
					return new ModelUpdates.UpdateInferred(musicModel, input);
				}
			});

			// The inferred album is deleted only if no existing storage node is tagged with the
			// deduced artist. A missing node counts as untagged; a failed tag read blocks deletion.
			// With no storage nodes at all, Iterables.all is true and deletion goes ahead.
			if (Iterables.all(taggedAlbum.getStorageNodes(), (Predicate<StorageNode>)new Predicate<StorageNode>() {
				@Override
				public boolean apply(StorageNode input) {
					try {
						if (!input.exists()) {
							return true;
						}
						String artistTag = input.getProperty(CommonTags.ARTIST);
						return artistTag == null || artistTag.length() == 0 || !artistTag.equals(deducedArtist.getName());
					} catch (UnsupportedPropertyRetrievalException e) {
						LOG.error("Failed to query track artist when checking an inferred artist has actually been deleted", e);
					} catch (IOException e) {
						LOG.error("Failed to query track artist when checking an inferred artist has actually been deleted", e);
					}
					return false;
				}
			})) {
				// Second pass, reached only when the check above passes: the same lookup is
				// repeated, now queuing DeleteInferred when nothing remains and UpdateInferred for
				// each remaining album otherwise.
				sendModelUpdatesForAlbumArtist(taggedAlbum, deducedArtist, new Function<TaggedAlbum, ModelUpdates.ModelUpdateFromTagged> (){@Override public ModelUpdates.ModelUpdateFromTagged apply(TaggedAlbum input) {
					return new ModelUpdates.DeleteInferred(musicModel, input);
				}}, 
				new Function<TaggedAlbum, ModelUpdates.ModelUpdateFromTagged> (){
					@Override public ModelUpdates.ModelUpdateFromTagged apply(TaggedAlbum input) {
						return new ModelUpdates.UpdateInferred(musicModel, input);
					}
				});
			}			
			
			// Updates chosen by the deletion strategy are queued after both passes, in the map's
			// iteration order.
			Map<AlbumArtistPair, ModelUpdates.ModelUpdate> updates = new DefaultMusicModelDeletionStrategy(taggedAlbum, deducedArtist, taggedModel, musicModel).decideUpdates();
			for (Map.Entry<AlbumArtistPair, ModelUpdates.ModelUpdate> update : updates.entrySet()) {
				addUpdate(update.getKey(), update.getValue());
			}
		}

		/**
		 * The deletion factory receives only the removed album, while the update factory is
		 * applied to each extant album. The key is always built from the removed album's name and
		 * the deduced artist, not from the extant albums.
		 */
		private void sendModelUpdatesForAlbumArtist(
				final TaggedAlbum taggedAlbum, final TaggedArtist deducedArtist,
				Function<TaggedAlbum, ModelUpdates.ModelUpdateFromTagged> modelDeletionFactory,
				Function<TaggedAlbum, ModelUpdates.ModelUpdateFromTagged> modelUpdateFactory) {
			final Collection<TaggedAlbum> extantTaggedAlbums = retrieveExtantTaggedAlbums(taggedAlbum, deducedArtist);
			AlbumArtistPair aap = new AlbumArtistPair(taggedAlbum.getName(), deducedArtist.getName());
			if (extantTaggedAlbums.isEmpty())  {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Album tag was deleted: " + taggedAlbum + " and will now send deletion event for " + aap);
				}
				addUpdate(aap, modelDeletionFactory.apply(taggedAlbum));
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Album tag was deleted: " + taggedAlbum + " but will now send update events for " + aap + " because " + extantTaggedAlbums + " still exist");
				}
				for (TaggedAlbum extantAlbum : extantTaggedAlbums) {
					addUpdate(aap, modelUpdateFactory.apply(extantAlbum));
				}
			}
		}
		
		private Collection<TaggedAlbum> retrieveExtantTaggedAlbums(
				TaggedAlbum taggedAlbum, TaggedArtist taggedArtist) {
			// Collecting into a HashSet drops duplicate albums returned by the mapper, so at most
			// one update per distinct album is queued.
			Collection<TaggedAlbum> extantTaggedAlbums = Sets.newHashSet();
			extantTaggedAlbums.addAll(taggedModel.getAlbumMapper().retrieveAlbums(taggedArtist, taggedAlbum.getName()));
			if (LOG.isDebugEnabled()) {
				LOG.debug("Extant album tags for same album: " + extantTaggedAlbums);
			}
			return extantTaggedAlbums;
		}
	}
	
	/**
	 * Names come from an AlbumTagStoreFacade over the tag store. When it reports no artists, the
	 * pair uses the literal "no artist" so a key is always formed.
	 */
	private AlbumArtistPair lookupAlbumArtistPair(TaggedAlbum taggedAlbum) {
		final UnenforceableAlbum album = new AlbumTagStoreFacade(taggedModel, taggedAlbum);
		Iterable<? extends Artist> artist = album.getArtists();
		final AlbumArtistPair albumArtistPair = new AlbumArtistPair(album.getName(),  
				!Iterables.isEmpty(artist) ? Artists.artistIterableName(artist) : "no artist");
		return albumArtistPair;
	}

	
	public void shutdown() {
		musicModel.shutdown();
	}
	
	/**
	 * Sink for queued updates; each subclass decides what addUpdate does with an update.
	 */
	interface ModelUpdateWork {
		void addUpdate(AlbumArtistPair album, ModelUpdates.ModelUpdate update);
	}
}
