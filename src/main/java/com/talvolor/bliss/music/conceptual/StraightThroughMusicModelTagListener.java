/*
 * Applies tagged-model events to the music model straight away: every update the base listener
 * queues is run as soon as it is added. An update event reruns the distinct sibling albums of the
 * changed items. A deletion first processes the deleted albums, then gives their surviving
 * siblings an update pass.
 */
package com.talvolor.bliss.music.conceptual;

import com.talvolor.bliss.music.conceptual.model.AlbumArtistPair;
import com.talvolor.bliss.music.conceptual.model.ModelUpdates;
import com.talvolor.bliss.music.conceptual.model.TaggedUtils;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;

public class StraightThroughMusicModelTagListener extends MusicModelTagListener {
	public static final Logger LOG = Logger.getLogger(StraightThroughMusicModelTagListener.class);
		
	public StraightThroughMusicModelTagListener(TaggedModel taggedModel, WriteableMusicModel musicModel) {
		super(musicModel, taggedModel);
	}
	
	private class StraightThroughWork implements ModelUpdateWork {
		@Override
		public void addUpdate(AlbumArtistPair album, ModelUpdates.ModelUpdate update) {
			StraightThroughMusicModelTagListener.this.addUpdate(album, update);
		}
	}
	
	/**
	 * The album key is ignored; the update runs on the calling thread before addUpdate returns.
	 */
	protected void addUpdate(AlbumArtistPair album, ModelUpdates.ModelUpdate update) {
		update.run();
	}

	public void updated(Tagged... tagged) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Updated: " + Arrays.toString(tagged));
		}
		final Collection<TaggedAlbum> distinctSiblingAlbums = TaggedUtils.getDistinctSiblingAlbums(tagged);
		for (TaggedAlbum taggedAlbum : distinctSiblingAlbums) {
			new UpdateTagUpdate(taggedAlbum, new StraightThroughWork()).putWork();
		}
	}

	public void deleted(Tagged... tagged) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Deleted: " + Arrays.toString(tagged));
		}
		final Iterable<TaggedAlbum> deletedAlbums = TaggedUtils.getAlbumsFromOnlyAlbumsAndArtists(tagged);
		for (TaggedAlbum taggedAlbum : deletedAlbums) {
			new RemoveTagUpdate(taggedAlbum, new StraightThroughWork()).putWork();
		}
		
		final Collection<TaggedAlbum> siblingAlbums = Lists.newArrayList(TaggedUtils.getDistinctSiblingAlbums(tagged));
		// Removing the deleted albums keeps them out of the update pass that follows, so they get
		// only the removal handling above.
		siblingAlbums.removeAll(ImmutableList.copyOf(deletedAlbums));
		this.updated(Iterables.toArray(siblingAlbums, TaggedAlbum.class));
	}

	/**
	 * Clearing the tagged model causes no model update here.
	 */
	public void taggedModelCleared() {
	}
	
	/**
	 * The first call is the no-op override below; the music model is shut down by the base class's
	 * shutdown.
	 */
	public void stop() {
		shutdown();
		super.shutdown();
	}

	// The music model is only shut down through stop()
	@Override
	public void shutdown() {
	}
}
