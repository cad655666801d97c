/*
 * Keeps cover art embedded in a track's tag and works only on the first storage node the track
 * returns. Subclasses decide what is assessed. They read the node's art through getAllExistingArt,
 * which returns everything, or getExistingReadableArt, which drops empty or unreadable images.
 * They build installers that receive createPreWork: either a backup step or a no-op. The backup
 * step copies any embedded image to a timestamped file beside the track before it is overwritten.
 * prepareForAssessment and getFirstStorageNodeFlushed clear the node's cache first, so that reads
 * see the tag as it is now.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CoverArtException;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils;
import com.talvolor.bliss.policy.coverart.lookup.common.EmbeddedCoverArtLocation;
import com.talvolor.util.ImageFormat;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public abstract class EmbeddedArtCoverSaveStrategy extends DownloadingCoverArtSaveStrategy {

	private static final Logger LOG = Logger.getLogger(EmbeddedArtCoverSaveStrategy.class);

	/**
	 * Source of every storage node used here; each call to getFirstStorageNode asks it again.
	 */
	private final Track track;
	/**
	 * Chooses between a backup pre-work and the no-op one, once per createPreWork call.
	 */
	private final boolean takeBackups;

	public EmbeddedArtCoverSaveStrategy(Track track, boolean takeBackups) {
		this.track = track;
		this.takeBackups = takeBackups;
	}

	protected StorageNode getFirstStorageNode() {
		// Precondition: the track has at least one storage node, otherwise iterator().next()
		// throws NoSuchElementException.
		return track.getStorageNodes().iterator().next();
	}

	protected CoverArtPreWork createPreWork() {
		return takeBackups ? new MakeEmbeddedBackup() : CoverArtPreWork.NoopWork.INSTANCE;
	}

	/**
	 * Serializable because it is stored as the preWork of installers, and those are serialised
	 * through their proxies.
	 */
	private static class MakeEmbeddedBackup implements CoverArtPreWork, Serializable {

		@Override
		public void preWriteToCoverArtLocation(CoverArtLocation loc) {
			// The first read only tests whether any art exists; the stream is closed right away,
			// and a null input means there is nothing to back up.
			try {
				InputStream input = loc.getInput();
				
				try{
					if (input == null) { return; }
				} finally {
					IOUtils.closeQuietly(input);
				}
			} catch (IOException e) {
				String msg = new StringBuilder().append("Failed to check if an art exists in ").append(loc).append(". Don't know if there is or not, so throwing exception").toString();
				LOG.warn(msg,e);
				// Aborts the whole write rather than guessing, so an unreadable location is never
				// overwritten without a backup.
				throw new IllegalStateException(new StringBuilder().append("Don't know whether to make backup or not. ").append(msg).toString(),e);
			}
			// The backup is placed in the parent directory of the path that the location's
			// identifier names.
			File fileToWriteTo = new File(loc.getIdentifier().getPath());
			String prefix = FilenameUtils.getBaseName(fileToWriteTo.getName());
			// The timestamp has minute resolution, so backups of one file taken in the same minute
			// with the same extension get the same name.
			String timestamp = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
			File backupFile;
			try {
				ImageFormat recognise = loc.imageFormat();
				// For example, file "Song.mp3" with an image format suggesting "jpg" gives
				// "Song_cover_<12-digit timestamp>.jpg" in the same folder.
				backupFile = new File(fileToWriteTo.getAbsoluteFile().getParent(), new StringBuilder().append(prefix).append("_cover_").append(timestamp).append(".").append(recognise.getSuggestedFileExtension()).toString());	
			} catch (IOException e) {
				// If the format cannot be recognised, the backup keeps the same name without an
				// extension instead of failing.
				LOG.info(new StringBuilder().append("Failed to recognise image type art in ").append(fileToWriteTo.getAbsolutePath()).append(". Will save to an image file with no extension").toString(), e);
				backupFile = new File(fileToWriteTo.getAbsoluteFile().getParent(), new StringBuilder().append(prefix).append("_cover_").append(timestamp).toString());
			}
			
			InputStream input = null;
			OutputStream output = null;
			try {
				// The input is opened again because the stream from the existence check has
				// already been closed.
				input = loc.getInput();
				output = new FileOutputStream(backupFile);
				IOUtils.copy(input, output);
			} catch (IOException e) {
				// A failed copy is only logged, so the caller goes on and overwrites the art
				// without a backup.
				LOG.warn(new StringBuilder().append("Failed to make backup of ").append(fileToWriteTo.getAbsolutePath()).append(" to ").append(backupFile.getAbsolutePath()).toString(), e);
			} finally {
				if (input != null) {
					IOUtils.closeQuietly(input);
				}
				IOUtils.closeQuietly(output);
			}
			
		}
	}

	@Override
	public CoverArtLocation getLocationForSavedCoverArt(Album album) {
		// Saved art always goes to the first node, whatever album is passed.
		return new EmbeddedCoverArtLocation(getFirstStorageNode());
	}

	/**
	 * A null list from getAllExistingArt becomes an empty immutable list. Otherwise only artwork
	 * with a positive byte size that CoverArtUtils can read is kept. An artwork whose size lookup
	 * throws CoverArtException is logged and left out.
	 */
	protected List<Artwork> getExistingReadableArt(final StorageNode storageNode) throws IOException, UnsupportedPropertyRetrievalException {
		List<Artwork> artwork = getAllExistingArt(storageNode);
		if (artwork == null) {
			return ImmutableList.of();
		}
		return ImmutableList.copyOf(Iterables.filter(artwork, new Predicate<Artwork>() {

			@Override
			public boolean apply(Artwork input) {
				boolean isDataValid;
				try {
					isDataValid = input.getSizeBytes(null) > 0 && CoverArtUtils.canBeRead(input);
					return isDataValid;
				} catch (CoverArtException e) {
					LOG.warn(new StringBuilder().append("Failed to read size of artwork in ").append(storageNode.getIdentifer()).toString(), e);
				}
				return false;
			}

		}));
	}

	/**
	 * Hook that subclasses can override; the result may be null, and callers check for that.
	 */
	protected List<Artwork> getAllExistingArt(final StorageNode storageNode) throws IOException, UnsupportedPropertyRetrievalException {
		return storageNode.getArtwork();
	}

	@Override
	public void prepareForAssessment() {
		StorageNode firstStorageNode = getFirstStorageNode();
		// Drop cached tag data so the assessment sees the current state of the node
		firstStorageNode.flushCache();
		
	}

	/**
	 * Same cache flush as prepareForAssessment, but hands back the node for immediate use.
	 */
	protected StorageNode getFirstStorageNodeFlushed() {
		StorageNode firstStorageNode = getFirstStorageNode();
		firstStorageNode.flushCache();
		return firstStorageNode;
	}

}
