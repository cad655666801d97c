/*
 * Installs new art in a storage node through the parent's pruning and then leaves a single
 * embedded picture there. The parent's install and private storeArt reach the storeArt override
 * here, which prunes the list with addArtworkToHeadAndRemoveSamePictureTypes and hands it to
 * regulateArtCount to write a one-element list. Write and read failures are caught in the override
 * and reported as ExceptionalCoverArtStorageFailure, so the parent's handlers for those exceptions
 * never see them on this path. Serialisation goes through a proxy that also carries desiredCount.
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

	private final static Logger LOG = Logger.getLogger(EnforceArtCountStorageStrategyInstaller.class);

	/**
	 * Kept as instance state so that writeReplace can copy it into the serialisation proxy.
	 */
	private final int desiredCount;

	public EnforceArtCountStorageStrategyInstaller(int desiredCount, StorageNode storageNode, CoverArtPreWork createPreWork) {
		super(storageNode, createPreWork);
		this.desiredCount = desiredCount;
	}

	private Object writeReplace() throws ObjectStreamException {
		return EnforceArtCountStorageStrategyInstallerSerialisationProxy.create().desiredCount(desiredCount).storageNode(storageNode).preWork(preWork);
	}

	final static class EnforceArtCountStorageStrategyInstallerSerialisationProxy extends EmbeddedStorageStrategyInstallerSerialisationProxy {

		private final int desiredCount;

		public EnforceArtCountStorageStrategyInstallerSerialisationProxy(int desiredCount, StorageNode node, CoverArtPreWork preWork) {
			super(node, preWork);
			this.desiredCount = desiredCount;
		}

		public static EnforceArtCountStorageStrategyInstallerSerialisationProxy create() {
			// The -1 is only a starting value: writeReplace calls desiredCount() straight after
			// create(), before the proxy is written.
			return new EnforceArtCountStorageStrategyInstallerSerialisationProxy(-1, null, null);
		}

		public EnforceArtCountStorageStrategyInstallerSerialisationProxy desiredCount(int desiredCount) {
			// Each setter returns a new proxy that copies the other two fields, so calls can be
			// chained in any order without changing the earlier proxy.
			return new EnforceArtCountStorageStrategyInstallerSerialisationProxy(desiredCount, node, this.preWork);
		}

		@Override
		public EnforceArtCountStorageStrategyInstallerSerialisationProxy storageNode(StorageNode node) {
			return new EnforceArtCountStorageStrategyInstallerSerialisationProxy(desiredCount, node, preWork);
		}

		@Override
		public EnforceArtCountStorageStrategyInstallerSerialisationProxy preWork(CoverArtPreWork preWork) {
			return new EnforceArtCountStorageStrategyInstallerSerialisationProxy(desiredCount, node, preWork);
		}

		private Object readResolve() throws ObjectStreamException {
			return new EnforceArtCountStorageStrategyInstaller(desiredCount, node, preWork);
		}
	}

	@Override
	protected void storeArt(List<Artwork> existingArtworkList, Artwork artworkToStore, CoverArtStorageStrategyResults results) throws StorageNodeStoreException, IOException {
		try {
			// The pruned list has the new art at its head. successfullyComplied is reached only if
			// the write in regulateArtCount returns without throwing.
			regulateArtCount(storageNode, addArtworkToHeadAndRemoveSamePictureTypes(existingArtworkList, artworkToStore));
			results.successfullyComplied(storageNode.getIdentifer());
		} catch (UnsupportedPropertyRetrievalException e) {
			// All three failure kinds are reported to results here rather than thrown, so nothing
			// reaches the parent's catch blocks from this override.
			results.failedToComply(new CoverArtStorageStrategyResults.ExceptionalCoverArtStorageFailure(e, "Couldn't read artwork to enforce artwork count in " + storageNode.getIdentifer()));
		} catch (IOException e) {
			results.failedToComply(new CoverArtStorageStrategyResults.ExceptionalCoverArtStorageFailure(e, "Couldn't read or write artwork to enforce artwork count in " + storageNode.getIdentifer()));
		} catch (StorageNodeStoreException e) {
			results.failedToComply(new CoverArtStorageStrategyResults.ExceptionalCoverArtStorageFailure(e, "Couldn't write artwork to enforce artwork count in " + storageNode.getIdentifer()));
		}
	}

	/**
	 * Leaves exactly one artwork in the {@link StorageNode}: the first front cover if there is one,
	 * otherwise the first artwork in the list.
	 * @param sn the {@link StorageNode} to be changed.
	 * @param prunedArtworkList the list of {@link Artwork} to choose from.
	 * @throws IOException if there's any failure to store the artwork
	 * @throws UnsupportedPropertyRetrievalException if this class (by mistake) attempted to read artwork from a
	 * {@link StorageNode} that didn't support this action.
	 */
	public static void regulateArtCount(StorageNode sn, List<Artwork> prunedArtworkList) throws IOException, UnsupportedPropertyRetrievalException, StorageNodeStoreException {
		// Checking with any first means the later find always has a match and cannot throw
		// NoSuchElementException.
		boolean hasFrontCovers = Iterables.any(prunedArtworkList, CoverArtUtils.IsFrontCoverPredicate.INSTANCE);
		if (hasFrontCovers) {
			// For example, a pruned list [back, frontA, frontB] leaves only frontA in the node,
			// even though the back cover comes first.
			sn.setArtwork(Collections.singletonList(Iterables.find(prunedArtworkList, CoverArtUtils.IsFrontCoverPredicate.INSTANCE)));
		} else if (!prunedArtworkList.isEmpty()) {
			sn.setArtwork(Collections.singletonList(prunedArtworkList.iterator().next()));
		} else {
			// With an empty list the node's artwork is not written at all, and only this warning
			// is logged.
			LOG.warn("Wanted to enforce one artwork in " + sn.getLibraryRelativePath().getPath() + " but there were none");
		}
	}
}
