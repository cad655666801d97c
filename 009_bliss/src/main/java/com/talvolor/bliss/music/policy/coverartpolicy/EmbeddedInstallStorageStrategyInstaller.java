/*
 * Embeds a source image as artwork in one storage node. install first reads the image format; if
 * the format is known, it runs the pre-work against the node's embedded location. storeArt then
 * builds a front-cover Artwork and reads the node's current list.
 * addArtworkToHeadAndRemoveSamePictureTypes merges the two, and the result is written back. Each
 * outcome goes to results as success or a typed failure rather than being thrown. Serialisation
 * goes through an immutable proxy that readResolve turns back into an installer, and subclasses
 * change what gets written by overriding storeArt(List, Artwork, results).
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.bus.UnsupportedPropertyUpdateException;
import com.talvolor.bliss.policy.coverart.lookup.common.EmbeddedCoverArtLocation;
import com.talvolor.bliss.policy.coverart.lookup.common.ImmutableFrontCoverArtwork;
import com.talvolor.util.ImageFormat;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.jaudiotagger.tag.id3.ID3v1Tag;

public class EmbeddedInstallStorageStrategyInstaller implements StorageStrategyInstaller, Serializable {

	/**
	 * Protected so that subclasses' storeArt and their writeReplace proxies can reach the node.
	 */
	protected final StorageNode storageNode;

	 /**
	  * Run at most once per install, only after the image format is known, and before any art is
	  * written.
	  */
	 protected final CoverArtPreWork preWork;

	private static final Logger LOG = Logger.getLogger(EmbeddedInstallStorageStrategyInstaller.class);

	public EmbeddedInstallStorageStrategyInstaller(StorageNode node, CoverArtPreWork preWork) {
		this.storageNode = node;
		this.preWork = preWork;
	}

	/**
	 * Serialises a proxy holding the node and pre-work instead of this object; readResolve
	 * rebuilds the installer on the other side.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return EmbeddedInstallStorageStrategyInstallerSerialisationProxy.create().storageNode(storageNode).preWork(preWork);
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("node", storageNode.getLibraryRelativePath().getPath()).toString();
	}

	/**
	 * Immutable builder: each setter returns a new proxy with one field replaced, so the calls
	 * must be chained as writeReplace does.
	 */
	static class EmbeddedInstallStorageStrategyInstallerSerialisationProxy extends EmbeddedStorageStrategyInstallerSerialisationProxy {

		public EmbeddedInstallStorageStrategyInstallerSerialisationProxy(StorageNode node, CoverArtPreWork preWork) {
			super(node, preWork);
		}

		public static EmbeddedInstallStorageStrategyInstallerSerialisationProxy create() {
			return new EmbeddedInstallStorageStrategyInstallerSerialisationProxy(null, null);
		}

		/**
		 * The pre-work carried into the new proxy is the one already held, so the order of builder
		 * calls doesn't matter.
		 */
		public EmbeddedInstallStorageStrategyInstallerSerialisationProxy storageNode(StorageNode node) {
			return new EmbeddedInstallStorageStrategyInstallerSerialisationProxy(node, preWork);
		}

		public EmbeddedInstallStorageStrategyInstallerSerialisationProxy preWork(CoverArtPreWork preWork) {
			return new EmbeddedInstallStorageStrategyInstallerSerialisationProxy(node, preWork);
		}

		private Object readResolve() throws ObjectStreamException {
			return new EmbeddedInstallStorageStrategyInstaller(node, preWork);
		}

	}

	@Override
	public void install(CoverArtLocation coverArtLocation, CoverArtStorageStrategyResults results) {
		try {
			ImageFormat recognise = coverArtLocation.imageFormat();
			// An UNKNOWN format ends here with a non-exceptional failure; neither the pre-work nor
			// the write runs.
			if (recognise != ImageFormat.UNKNOWN) {
				// The pre-work gets a fresh location for the target node, not the source image,
				// because it is the embedded art that is about to be replaced.
				preWork.preWriteToCoverArtLocation(new EmbeddedCoverArtLocation(storageNode));
				storeArt(coverArtLocation, results, recognise);
			} else {
				results.failedToComply(new CoverArtStorageStrategyResults.NotExceptionalCoverArtDownloadFailure(new StringBuilder().append("The source image was not a supported image type: ").append(coverArtLocation.getIdentifier()).toString()));
			}
		} catch (IOException e) {
			// Any IOException from the try reaches this branch, including those thrown inside
			// storeArt, and all of them get the "couldn't read source image" message.
			results.failedToComply(new CoverArtStorageStrategyResults.NotExceptionalCoverArtDownloadFailure(new StringBuilder().append("Couldn't read source image to work out the type of image: ").append(coverArtLocation.getIdentifier()).toString()));
		}
	}

	private void storeArt(CoverArtLocation url, CoverArtStorageStrategyResults results, ImageFormat imgFormat) throws IOException {
		try {
			Artwork artworkToStore = createArtwork(url, imgFormat);
			// The current list is read before the merge, so any art that survives keeps its place
			// after the new cover.
			List<Artwork> artworkList = storageNode.getArtwork();
			// Success is reported by storeArt(List...) itself, so an override that reports its
			// own failures and returns reports no success.
			storeArt(artworkList, artworkToStore, results);
		} catch (UnsupportedPropertyUpdateException e) {
			LOG.info(new StringBuilder().append("Failed to embed art because the tag for ").append(storageNode.getIdentifer()).append(" does not support it").toString(),e);
			// An ID3v1 tag is reported with its own failure type; every other unsupported tag
			// counts as a write failure on the node.
			ifId3v1ThenProvideChangeableCompliancy(results, e, this.storageNode);
		} catch (StorageNodeStoreException e) {
			String errMsg = new StringBuilder().append(StorageNodeStoreException.class.getSimpleName()).append(" while trying to embed ").append(url.toString()).append(" in ").append(storageNode.getIdentifer()).toString();
			LOG.error(errMsg, e);
			failedToWriteToNode(results, storageNode, e);
		} catch (UnsupportedPropertyRetrievalException e) {
			// Thrown by getArtwork when the node's tag cannot list artwork.
			String errMsg = new StringBuilder().append("Failed to read artwork list in ").append(storageNode.getIdentifer()).append(" before installing ").append(url).toString();
			LOG.error(errMsg, e);
			failedToWriteToNode(results, storageNode, e);
		}
	}

	/**
	 * Default write: merge, replace the node's whole artwork list, then report success. If
	 * setArtwork throws, it propagates to the caller's handlers and no success is recorded.
	 */
	protected void storeArt(List<Artwork> existingArtworkList, Artwork artworkToStore, CoverArtStorageStrategyResults results) throws StorageNodeStoreException, IOException {
		List<Artwork> newArt = addArtworkToHeadAndRemoveSamePictureTypes(existingArtworkList, artworkToStore);
		storageNode.setArtwork(newArt);
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder().append("Stored ").append(newArt).append(" inside ").append(storageNode).toString());	
		}
		results.successfullyComplied(storageNode.getIdentifer());
	}

	/**
	 * Works on a copy, so the caller's list is never changed. Each entry with the new artwork's
	 * picture type is dropped. Each other entry is kept only if its first four bytes can be read
	 * and aren't all zero; if reading throws IOException, the entry is kept and a warning is
	 * logged. The new artwork then goes to index 0. For example, with new type t and existing [A
	 * type t, B type u with data, C type v of 2 bytes], the result is [new, B].
	 */
	static List<Artwork> addArtworkToHeadAndRemoveSamePictureTypes(List<Artwork> existingArtworkList, Artwork artworkToStore) {
		List<Artwork> mutableCopy = Lists.newArrayList(existingArtworkList);
		for (Iterator<Artwork> iterator = mutableCopy.iterator(); iterator.hasNext();) {
			Artwork existingArtwork = iterator.next();
			int existingArtworkPictureType = existingArtwork.getPictureType();
			if (artworkToStore.getPictureType() == existingArtworkPictureType) {
				iterator.remove();
			} else {
				try {
					InputStream is = existingArtwork.getCoverArtLocation().getInput();
					byte[] testBuffer = new byte[4];
					try {
						int expected = testBuffer.length;
						// Guava's read fills the buffer until it is full or the stream ends and
						// returns the count, so a short count means the image is under 4 bytes.
						int readCount = ByteStreams.read(is, testBuffer, 0, expected);
						if (readCount < expected) {
							iterator.remove();
						}else if (Arrays.equals(new byte[4], testBuffer)) {
							iterator.remove();
						}
					} finally {
						if (is != null) {
							is.close();
						}
					}
				} catch (IOException e) {
					LOG.warn(new StringBuilder().append("Failed to read size of image at ").append(existingArtwork.getSource()).toString(), e);
				}
			}
		}
		mutableCopy.add(0, artworkToStore);
		return mutableCopy;
	}

	private Artwork createArtwork(CoverArtLocation cal, ImageFormat imgFormat) throws IOException {
		return ImmutableFrontCoverArtwork.fromCoverArtLocation(cal, imgFormat);
	}

	private void failedToWriteToNode(CoverArtStorageStrategyResults results, StorageNode storageNode, Throwable t) {
		// The failure records the node's identifier string as a File.
		results.failedToComply(new CoverArtStorageStrategyResults.CouldntWriteToFileCoverArtDownloadFailure(new File(storageNode.getIdentifer()), t));
	}

	private void ifId3v1ThenProvideChangeableCompliancy(CoverArtStorageStrategyResults results, UnsupportedPropertyUpdateException e, StorageNode storageNode) {
		if (e.getCurrentTag() instanceof ID3v1Tag) {
			results.failedToComply(new CoverArtStorageStrategyResults.Id3v1TagDoesntSupportCoverArt());
		} else {
			failedToWriteToNode(results, storageNode, e);
		}
	}

}
