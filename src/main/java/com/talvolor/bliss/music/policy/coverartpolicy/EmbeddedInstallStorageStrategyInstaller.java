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
import com.talvolor.util.ImageFormatRecogniser;
import com.google.common.base.Optional;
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

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.jaudiotagger.tag.id3.ID3v1Tag;

/**
 * An {@link StorageStrategyInstaller} that simply embeds the {@link Artwork} into the {@link StorageNode} 
 */
public class EmbeddedInstallStorageStrategyInstaller implements StorageStrategyInstaller, Serializable {

    protected final StorageNode storageNode;
    
    protected final CoverArtPreWork preWork;
    
    private static final Logger LOG = Logger.getLogger(EmbeddedInstallStorageStrategyInstaller.class);

	public EmbeddedInstallStorageStrategyInstaller(StorageNode node, CoverArtPreWork preWork) {
		this.storageNode = node;
		this.preWork = preWork;
	}

	/**
	 * Serialisation writes a proxy in place of this installer. Each proxy setter returns a new
	 * proxy, so the chained result is the one that must be returned.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return EmbeddedInstallStorageStrategyInstallerSerialisationProxy.create().storageNode(storageNode).preWork(preWork);
	}

	/**
	 * Proxy instances never change after construction: storageNode(...) and preWork(...) copy the
	 * other field into a new proxy, so a builder call whose result is dropped has no effect.
	 */
	static class EmbeddedInstallStorageStrategyInstallerSerialisationProxy extends EmbeddedStorageStrategyInstallerSerialisationProxy {
		public EmbeddedInstallStorageStrategyInstallerSerialisationProxy(StorageNode node, CoverArtPreWork preWork) {
			super(node, preWork);
		}

		public static EmbeddedInstallStorageStrategyInstallerSerialisationProxy create() {
			return new EmbeddedInstallStorageStrategyInstallerSerialisationProxy(null, null);
		}

		@Override
		public EmbeddedInstallStorageStrategyInstallerSerialisationProxy storageNode(StorageNode node) {
			return new EmbeddedInstallStorageStrategyInstallerSerialisationProxy(node, preWork);
		}

		@Override
		public EmbeddedInstallStorageStrategyInstallerSerialisationProxy preWork(CoverArtPreWork preWork) {
			return new EmbeddedInstallStorageStrategyInstallerSerialisationProxy(node, preWork);
		}

		/**
		 * On deserialisation the proxy is swapped back for a new installer built from the node and
		 * pre-work it carried.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new EmbeddedInstallStorageStrategyInstaller(node, preWork);
		}
	}

	@Override
	public String toString() {
		// Needs a non-null storageNode, because the node's library-relative path is read without a
		// check.
		return new ToStringBuilder(this).append("node", storageNode.getLibraryRelativePath().getPath()).toString();
	}

	@Override
    public void install(CoverArtLocation coverArtLocation, CoverArtStorageStrategyResults results) {      
		try {
			ImageFormat format = coverArtLocation.imageFormat();
			// An UNKNOWN format is a non-exceptional failure, and then neither the pre-work nor
			// any write to the node happens.
			if (format != ImageFormat.UNKNOWN) {
                 // Pre-work runs before the node's artwork list is read or replaced.
                 preWork.preWriteToCoverArtLocation(new EmbeddedCoverArtLocation(storageNode));
                 storeArt(coverArtLocation, results, format);
	         } else {
	        		results.failedToComply(new CoverArtStorageStrategyResults.NotExceptionalCoverArtDownloadFailure("The source image was not a supported image type: " + coverArtLocation.getIdentifier()));
	         }
		} catch (IOException e) {
			// IOExceptions thrown by storeArt, from creating or writing the artwork, also end here
			// and get this same non-exceptional report.
			results.failedToComply(new CoverArtStorageStrategyResults.NotExceptionalCoverArtDownloadFailure("Couldn't read source image to work out the type of image: " + coverArtLocation.getIdentifier()));
		}
    }

    private void storeArt(CoverArtLocation url, CoverArtStorageStrategyResults results, ImageFormat imgFormat) throws IOException {

        try {
            Artwork artworkToStore = createArtwork(url, imgFormat);
            List<Artwork> artworkList = Optional.fromNullable(storageNode.getArtwork()).or(Lists.<Artwork>newArrayList());
            // Success is reported by storeArt(List...) itself, so an override that reports its own
            // failures and returns reports no success.
            storeArt(artworkList, artworkToStore, results);
        } catch (UnsupportedPropertyUpdateException e) {
            LOG.info("Failed to embed art because the tag for " + storageNode.getIdentifer() +
                    " does not support it",
                    e);
            // ID3v1 tags get their own failure type; any other tag that rejects artwork is
            // reported as a failed write.
            ifId3v1ThenProvideChangeableCompliancy(results, e, storageNode);
        } catch (StorageNodeStoreException e) {
            String errMsg = StorageNodeStoreException.class.getSimpleName() + " while trying to embed " +
                    url.toString() + " in " + storageNode.getIdentifer();
            LOG.error(errMsg, e);
            failedToWriteToNode(results, storageNode,e);
        } catch (UnsupportedPropertyRetrievalException e) {
            String errMsg = "Failed to read artwork list in " + storageNode.getIdentifer() +
                    " before installing " + url;
            LOG.error(errMsg, e);
            failedToWriteToNode(results, storageNode,e);
        }
    }

	/**
	 * Override point for what is written to the node, which also reports success. This version
	 * writes the pruned list with the new art first, leaving every other surviving picture type in
	 * place.
	 */
	protected void storeArt(List<Artwork> existingArtworkList, Artwork artworkToStore, CoverArtStorageStrategyResults results) throws StorageNodeStoreException, IOException {
		List<Artwork> newArt = addArtworkToHeadAndRemoveSamePictureTypes(existingArtworkList, artworkToStore);
        storageNode.setArtwork(newArt);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Stored " + newArt + " inside " + storageNode);
        }
        results.successfullyComplied(storageNode.getIdentifer());
	}

    /**
     * Recognises the format of the embedded artwork. Returns {@link Optional#absent()} if the format
     * was not recognised or the artwork couldn't be read.
     * @param artwork the {@link Artwork} to question the format of. Cannot be null.
     * @return the {@link Optional} {@link ImageFormat} if it were determined, or
     * {@link Optional#absent()} if it wasn't.
     */
    private static Optional<ImageFormat> recogniseFormat(Artwork artwork) {
        // The stream is closed on every path. A null stream counts as unrecognised, so the caller
        // drops that artwork.
        try (InputStream is = artwork.getCoverArtLocation().getInput()) {
            if (is == null) {
                return Optional.absent();
            }
            ImageFormat imageFormat = ImageFormatRecogniser.recognise(is);
            switch (imageFormat) {
                case UNKNOWN:
                    return Optional.absent();
                default:
                    return  Optional.of(imageFormat);
            }
        } catch (IOException e) {
            LOG.info("Couldn't recognise format for " + artwork.getCoverArtLocation(), e);
            return Optional.absent();
        }
    }

    /**
     * Works on a copy, so the caller's list is left unchanged. An existing artwork is removed if
     * it has the same picture type as the new one, an unrecognised format, fewer than four bytes,
     * or four leading zero bytes. For example, [front, back, corrupt back] storing a front becomes
     * [new front, back].
     */
    static List<Artwork> addArtworkToHeadAndRemoveSamePictureTypes(List<Artwork> existingArtworkList, Artwork artworkToStore) {
        List<Artwork> mutableCopy = Lists.newArrayList(existingArtworkList);
        for (Iterator<Artwork> iterator = mutableCopy.iterator(); iterator.hasNext();) {
            Artwork existingArtwork = iterator.next();
            final int existingArtworkPictureType = existingArtwork.getPictureType();
            boolean sameNodeOrDifferentType = artworkToStore.getPictureType() != existingArtworkPictureType;
            /*
             *  If the type is the same we remove this artwork: we're replacing, so any existing
             *  art of the same type gets removed. Art whose format can't be recognised is removed too.
             */
            if (!sameNodeOrDifferentType  || !recogniseFormat(existingArtwork).isPresent()) {
                iterator.remove();
            } else {
            	// Read the first four bytes of the image; art that is shorter or all zeros is removed as corrupt.
            	try (InputStream is = existingArtwork.getCoverArtLocation().getInput()) {
            		byte [] testBuffer = new byte[4];
                    int readCount = 0;
                    // A null stream leaves readCount at 0, so that artwork is removed as too
                    // short.
                    if (is != null) {
                        // ByteStreams.read stops early only at end of stream, so a count below 4
                        // means the image is shorter than 4 bytes.
                        readCount = ByteStreams.read(is, testBuffer, 0, 4);
                    }
            		if (readCount < 4) {
            			iterator.remove();
            		} else if (Arrays.equals(new byte[]{0, 0, 0, 0}, testBuffer)) {
            			iterator.remove();
            		}
            	} catch (IOException e) {
            		// A read failure here keeps the artwork; only the format check above removes
            		// art on IOException.
            		LOG.warn("Failed to read size of image at " + existingArtwork.getSource(), e);
            	}
            }
        }
        // Insert at the head of the list
        mutableCopy.add(0, artworkToStore);
        // The new artwork is always at index 0, and the result is never empty.
        return mutableCopy;
    }

    /**
     * Creates the front cover {@link Artwork} to store from the given location.
     * @param cal the {@link CoverArtLocation} pointing to the art to read.
     * @param imgFormat
     * @return the {@link Artwork} we have created and will use to store the picture.
     * @throws IOException if there's difficulty reading the image.
     */
    private Artwork createArtwork(CoverArtLocation cal, ImageFormat imgFormat) throws IOException {
        // The artwork is always built as a front cover, whatever the source.
        return ImmutableFrontCoverArtwork.fromCoverArtLocation(cal, imgFormat);
    }

    /**
     * The node identifier is wrapped as a File only so it can go in the failure report.
     */
    private void failedToWriteToNode(CoverArtStorageStrategyResults results, StorageNode storageNode, Throwable t) {
        results.failedToComply(new CoverArtStorageStrategyResults.CouldntWriteToFileCoverArtDownloadFailure(
                new File(storageNode.getIdentifer()),t));
    }

    private void ifId3v1ThenProvideChangeableCompliancy(CoverArtStorageStrategyResults results, UnsupportedPropertyUpdateException e, StorageNode storageNode) {
        // Decided by the tag carried on the exception, not by reading the node again.
        if (e.getCurrentTag() instanceof ID3v1Tag) {
            results.failedToComply(new CoverArtStorageStrategyResults.Id3v1TagDoesntSupportCoverArt());
        } else {
            failedToWriteToNode(results, storageNode, e);
        }
    }
}
