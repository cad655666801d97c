/*
 * Embeds new art the same way as its parent, but writes back a single artwork. The merged list,
 * with the new art at its head and entries of the same picture type removed, is cut to its first
 * front cover; if there is no front cover, its first entry is kept. Read and write errors inside
 * this step go to results as exceptional storage failures instead of propagating to the parent's
 * handlers. Serialisation uses its own proxy, which also carries desiredCount.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class EnforceArtCountStorageStrategyInstaller extends EmbeddedInstallStorageStrategyInstaller {

	private static final Logger LOG = Logger.getLogger(EnforceArtCountStorageStrategyInstaller.class);

	/**
	 * Set at construction and carried through serialisation by the proxy.
	 */
	private final int desiredCount;

	public EnforceArtCountStorageStrategyInstaller(int desiredCount, StorageNode node, CoverArtPreWork preWork) {
		super(node, preWork);
		this.desiredCount = desiredCount;
	}

	private Object writeReplace() throws ObjectStreamException {
		// All three builder calls are needed, because create() starts the proxy with no node or
		// pre-work.
		return EnforceArtCountStorageStrategyInstallerSerialisationProxy.create().desiredCount(desiredCount).storageNode(storageNode).preWork(preWork);
	}

	/**
	 * Each setter returns a new immutable proxy, so every value set earlier is copied forward.
	 */
	static final class EnforceArtCountStorageStrategyInstallerSerialisationProxy extends EmbeddedStorageStrategyInstallerSerialisationProxy {

		private final int desiredCount;

		public EnforceArtCountStorageStrategyInstallerSerialisationProxy(int desiredCount, StorageNode node, CoverArtPreWork preWork) {
			super(node, preWork);
			this.desiredCount = desiredCount;
		}

		public static EnforceArtCountStorageStrategyInstallerSerialisationProxy create() {
			return new EnforceArtCountStorageStrategyInstallerSerialisationProxy(-1, null, null);
		}

		public EnforceArtCountStorageStrategyInstallerSerialisationProxy desiredCount(int desiredCount) {
			return new EnforceArtCountStorageStrategyInstallerSerialisationProxy(desiredCount, node, preWork);
		}

		public EnforceArtCountStorageStrategyInstallerSerialisationProxy storageNode(StorageNode node) {
			return new EnforceArtCountStorageStrategyInstallerSerialisationProxy(desiredCount, node, preWork);
		}

		public EnforceArtCountStorageStrategyInstallerSerialisationProxy preWork(CoverArtPreWork preWork) {
			return new EnforceArtCountStorageStrategyInstallerSerialisationProxy(desiredCount, node, preWork);
		}

		private Object readResolve() throws ObjectStreamException {
			// Rebuilds the installer from all three carried values.
			return new EnforceArtCountStorageStrategyInstaller(desiredCount, node, preWork);
		}

	}

	@Override
	protected void storeArt(List<Artwork> existingArtworkList, Artwork artworkToStore, CoverArtStorageStrategyResults results) throws StorageNodeStoreException, IOException {
		try {
			// The merged list always holds the new artwork at index 0. If that artwork passes
			// IsFrontCoverPredicate, it is the one kept, since find returns the first match.
			regulateArtCount(storageNode, addArtworkToHeadAndRemoveSamePictureTypes(existingArtworkList, artworkToStore));
			// Reached only if regulateArtCount returned normally. The merged list is never empty
			// here, so the warning branch is not hit on this path.
			results.successfullyComplied(storageNode.getIdentifer());
		} catch (UnsupportedPropertyRetrievalException e) {
			results.failedToComply(new CoverArtStorageStrategyResults.ExceptionalCoverArtStorageFailure(e, new StringBuilder().append("Couldn't read artwork to enforce artwork count in ").append(storageNode.getIdentifer()).toString()));
		} catch (IOException e) {
			results.failedToComply(new CoverArtStorageStrategyResults.ExceptionalCoverArtStorageFailure(e, new StringBuilder().append("Couldn't read or write artwork to enforce artwork count in ").append(storageNode.getIdentifer()).toString()));
		} catch (StorageNodeStoreException e) {
			results.failedToComply(new CoverArtStorageStrategyResults.ExceptionalCoverArtStorageFailure(e, new StringBuilder().append("Couldn't write artwork to enforce artwork count in ").append(storageNode.getIdentifer()).toString()));
		}
	}

	/**
	 * Writes a one-element list in place of all of the node's artwork. Examples: [back, front1,
	 * front2] becomes [front1]; [back, other] becomes [back]; an empty list logs a warning and
	 * writes nothing. The list is scanned twice, once by any and once by find.
	 */
	public static void regulateArtCount(StorageNode sn, List<Artwork> existingArtworkList) throws IOException, UnsupportedPropertyRetrievalException, StorageNodeStoreException {
		boolean hasFrontCovers = Iterables.any(existingArtworkList, CoverArtUtils.IsFrontCoverPredicate.INSTANCE);
		if (hasFrontCovers) {
			sn.setArtwork(Collections.singletonList(Iterables.find(existingArtworkList, CoverArtUtils.IsFrontCoverPredicate.INSTANCE)));
		} else if(!existingArtworkList.isEmpty()) {
			// No front cover found, so keep the first artwork
			sn.setArtwork(Collections.singletonList(existingArtworkList.iterator().next()));	
		} else {
			LOG.warn(new StringBuilder().append("Wanted to enforce one artwork in ").append(sn.getLibraryRelativePath().getPath()).append(" but there were none").toString());
		}
		
	}

}
