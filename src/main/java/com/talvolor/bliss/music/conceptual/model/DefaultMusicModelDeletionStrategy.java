package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.music.tagged.mapper.musicimpl.CacheingTaggedAlbum;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DefaultMusicModelDeletionStrategy {
	private static final Logger LOG = Logger.getLogger(DefaultMusicModelDeletionStrategy.class);
	private TaggedAlbum taggedAlbum;
	private TaggedModel taggedModel;
	private WriteableMusicModel musicModel;
	private TaggedArtist deducedArtist;


	/**
	 * Construct this to a single deletion event. Be sure to make sure that the taggedAlbum and the deducedArtist are not included
	 * in the model prior to creation. Be sure to include all tracks on the album to get an accurate result
	 * @param taggedAlbum deleted album. Should contain all tracks for this album
	 * @param deducedArtist the artist inferred from the taggedAlbum
	 * @param taggedModel for querying for other tagged copies of this album
	 * @param musicModel music model
	 */
	public DefaultMusicModelDeletionStrategy(TaggedAlbum taggedAlbum, TaggedArtist deducedArtist, TaggedModel taggedModel, WriteableMusicModel musicModel) {
		// Only the deduced artist is checked; a null album or model fails later, in decideUpdates.
		if(deducedArtist == null)
			throw new IllegalArgumentException("Deduced artist cannot be null");

		this.taggedAlbum = taggedAlbum;
		this.taggedModel = taggedModel;
		this.musicModel = musicModel;
		this.deducedArtist = deducedArtist;
	}

	/**
	 * Decides what changes should be made to the music model
	 * @return actual updates
	 */
	public Map<AlbumArtistPair, ModelUpdates.ModelUpdate> decideUpdates() {
		Map<AlbumArtistPair,ModelUpdates.ModelUpdate> updates = Maps.newHashMap();

		/*
		 * Look up existing album
		 */
		List<Compliancy<Album>> existingAlbumsWithSameName = findMusicModelAlbumByName(taggedAlbum.getName());
		// Guava filters are lazy views, so each later pass over this re-tests the predicate
		// against the same name lookup.
		Iterable<Compliancy<Album>> albumsWithSameNameAndByArtist = Iterables.filter(existingAlbumsWithSameName,CompliancyPredicates.albumHasArtistName(deducedArtist.getName()));

		/*
		 * Get all tags pointing to old album & artist tuple
		 */
		for (Compliancy<Album> compliancy : albumsWithSameNameAndByArtist) {
			Album album = compliancy.getElement();
			TaggedAlbum oldTagAlbum = new CacheingTaggedAlbum(taggedModel, album.getName(), Iterables.toArray(album.getStorageNodes(), StorageNode.class));
			// The lookup uses only the album name and the deduced artist; the rebuilt tagged album
			// adds nothing else to it.
			Collection<TaggedAlbum> taggedAlbums = retrieveExtantTaggedAlbums(oldTagAlbum, deducedArtist);

			// if no other tags point to the music model it should be removed
			if (taggedAlbums.isEmpty()) {
				LOG.debug("Adding a "+ModelUpdates.DeleteMusicModelLiteral.class.getSimpleName()+ " because no tags point to " + ModelUtils.getAlbumByArtistString(album) + " anymore");
				updates.put(new AlbumArtistPair(album.getName(),Artists.artistIterableName(album.getArtists())),new ModelUpdates.DeleteMusicModelLiteral(musicModel, album));
			}
		}

		/*
		 * ALSO: does the track artist different from the album artist? If so needs to be fixed.
		 */
		Collection<TaggedArtist> artists = taggedAlbum.getArtists();
		if (artists.isEmpty() && LOG.isDebugEnabled()) {
			LOG.debug("No track artists for deleted album " + taggedAlbum.getName() + " so won't attempt speculative deletion of old albums");
		}
		for (TaggedArtist taggedArtist : artists) {
			// Names are compared as strings. Track artists with the deduced artist's name are
			// skipped because the first loop already handled that album and artist pair.
			if (!taggedArtist.getName().equals(deducedArtist.getName())) {
				Iterable<Compliancy<Album>> existingAlbumsWithSameNameAndByTaggedArtist = Iterables.filter(existingAlbumsWithSameName,CompliancyPredicates.albumHasArtistName(taggedArtist.getName()));
				for (Compliancy<Album> compliancy : existingAlbumsWithSameNameAndByTaggedArtist) {
					LOG.debug("Adding a "+ModelUpdates.DeleteMusicModelLiteral.class.getSimpleName()+ " because track artist differs from album artist and an album by the track artist exists: " + ModelUtils.getAlbumByArtistString(compliancy.getElement()));
					updates.put(new AlbumArtistPair(compliancy.getElement().getName(),Artists.artistIterableName(compliancy.getElement().getArtists())),new ModelUpdates.DeleteMusicModelLiteral(musicModel, compliancy.getElement()));
				}
			}
		}

		/*
		 * ALSO: is the album a VA album in the model, but all tracks still exist and none has a VA artist tag? If so needs to be fixed.
		 */
		Iterable<Compliancy<Album>> existingAlbumsWithSameNameAndTrackAndByVariousArtist = Iterables.filter(existingAlbumsWithSameName,
				Predicates.and(CompliancyPredicates.albumHasArtistName(CommonArtists.VARIOUS_ARTISTS.getName()),CompliancyPredicates.albumHasStorageNode(taggedAlbum.getStorageNodes().iterator().next())));
		// This view is walked twice, once here and once in the loop, and the predicate runs again
		// each time.
		if(!Iterables.isEmpty(existingAlbumsWithSameNameAndTrackAndByVariousArtist)) {
			// Every storage node must still exist and none may carry the Various Artists tag. One
			// VA-tagged or missing track leaves the VA model album alone.
			if(Iterables.all(taggedAlbum.getStorageNodes(),Predicates.and(CompliancyPredicates.SN_EXISTS,Predicates.not(StorageNodePredicates.propertyIs(CommonTags.ARTIST,CommonArtists.VARIOUS_ARTISTS.getName()))))) {
				for (Compliancy<Album> compliancy : existingAlbumsWithSameNameAndTrackAndByVariousArtist) {
					LOG.debug("Adding a "+ModelUpdates.DeleteMusicModelLiteral.class.getSimpleName()+ " a VA album with the same name exists in the MM but this track is not VA: " + ModelUtils.getAlbumByArtistString(compliancy.getElement()));
					updates.put(new AlbumArtistPair(compliancy.getElement().getName(),Artists.artistIterableName(compliancy.getElement().getArtists())),new ModelUpdates.DeleteMusicModelLiteral(musicModel, compliancy.getElement()));
				}
			}
		}

		/*
		 * ALSO: If the album is only comprised of tracks that don't exist
		 */
		if (Iterables.all(taggedAlbum.getStorageNodes(),CompliancyPredicates.SN_DOESNT_EXIST)) {
			Iterable<Compliancy<Album>> albumsWithSameNameWithAllDeletedSns = Iterables.filter(existingAlbumsWithSameName,
					Predicates.and(CompliancyPredicates.albumHasStorageNodes(taggedAlbum.getStorageNodes()),
					CompliancyPredicates.albumHasAllDeletedStorageNodes()));
			
			for (Compliancy<Album> compliancy : albumsWithSameNameWithAllDeletedSns) {
				LOG.debug("Adding a "+ModelUpdates.DeleteMusicModelLiteralBecauseSnsDeleted.class.getSimpleName()+ " because all the storage nodes for it are deleted: " + ModelUtils.getAlbumByArtistString(compliancy.getElement()));
				// A put for a key equal to one already in the map replaces it, so this update wins
				// over any earlier one for the same album and artist pair.
				updates.put(new AlbumArtistPair(compliancy.getElement().getName(),Artists.artistIterableName(compliancy.getElement().getArtists())),new ModelUpdates.DeleteMusicModelLiteralBecauseSnsDeleted(musicModel, compliancy.getElement()));
			}
		}

		return updates;
	}

	private List<Compliancy<Album>> findMusicModelAlbumByName(String name) {
		return musicModel.findByName(name);
	}

	private Collection<TaggedAlbum> retrieveExtantTaggedAlbums(TaggedAlbum taggedAlbum, TaggedArtist taggedArtist) {
		// The set drops duplicate tagged albums the mapper may return.
		Collection<TaggedAlbum> extantTaggedAlbums = Sets.newHashSet();
		extantTaggedAlbums.addAll(taggedModel.getAlbumMapper().retrieveAlbums(taggedArtist, taggedAlbum.getName()));
		// The guard avoids building a string of the whole set when debug is off.
		if(LOG.isDebugEnabled()) {
			LOG.debug("Extant album tags for same album: " + extantTaggedAlbums);
		}
		return extantTaggedAlbums;
	}
}
