/*
 * Clears the embedded cover art tag from one storage node after running a pre-work hook on it, and
 * reports the outcome to a results collector. Serialization goes through a nested proxy:
 * writeReplace swaps the installer for an immutable proxy carrying the node and the pre-work, and
 * the proxy's readResolve builds a fresh installer from them.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.policy.coverart.lookup.common.EmbeddedCoverArtLocation;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Installs art by deleting the property in the file tags.
 * 
 * Strategy pattern.
 * 
 * 
 */
class RemovedEmbeddedArtStorageStrategyInstaller implements StorageStrategyInstaller, Serializable {
    private final StorageNode storageNode;
    private final CoverArtPreWork prework;

    public RemovedEmbeddedArtStorageStrategyInstaller(StorageNode firstStorageNode, CoverArtPreWork coverArtPreWork) {
        storageNode = firstStorageNode;
        prework = coverArtPreWork;
    }

    private Object writeReplace() throws ObjectStreamException {
        // The proxy is filled builder-style: create starts with both fields null, and each setter
        // returns a new proxy that copies the other field.
        return RemovedEmbeddedArtStorageStrategyInstallerSerialisationProxy.create().storageNode(storageNode).preWork(prework);
    }

    private static final class RemovedEmbeddedArtStorageStrategyInstallerSerialisationProxy extends EmbeddedStorageStrategyInstallerSerialisationProxy {

        public RemovedEmbeddedArtStorageStrategyInstallerSerialisationProxy(StorageNode node, CoverArtPreWork preWork) {
            super(node, preWork);
        }

        public static RemovedEmbeddedArtStorageStrategyInstallerSerialisationProxy create() {
            return new RemovedEmbeddedArtStorageStrategyInstallerSerialisationProxy(null, null);
        }

        public RemovedEmbeddedArtStorageStrategyInstallerSerialisationProxy storageNode(StorageNode node) {
            return new RemovedEmbeddedArtStorageStrategyInstallerSerialisationProxy(node, this.preWork);
        }

        public RemovedEmbeddedArtStorageStrategyInstallerSerialisationProxy preWork(CoverArtPreWork preWork) {
            return new RemovedEmbeddedArtStorageStrategyInstallerSerialisationProxy(this.node, preWork);
        }

        /**
         * Runs on deserialization and returns a new installer in place of the proxy, so readers
         * never receive the proxy type.
         */
        private Object readResolve() throws ObjectStreamException {
            return new RemovedEmbeddedArtStorageStrategyInstaller(node, preWork);
        }

    }

    @Override
    public void install(CoverArtLocation coverArtLocation, CoverArtStorageStrategyResults results) {
        try {
            // Pre-work runs before the tag is removed; if it throws an IOException, the cover art
            // property is left in place.
            prework.preWriteToCoverArtLocation(new EmbeddedCoverArtLocation(storageNode));
            storageNode.removeProperty(CommonTags.COVER_ART);
            results.successfullyComplied(storageNode.getIdentifer());
        } catch (IOException e) {
            // Both failure kinds are reported the same way, as a write failure against the node's
            // identifier converted to a File.
            results.failedToComply(new CoverArtStorageStrategyResults.CouldntWriteToFileCoverArtDownloadFailure(new File(storageNode.getIdentifer()), e));
        } catch (StorageNodeStoreException e) {
            results.failedToComply(new CoverArtStorageStrategyResults.CouldntWriteToFileCoverArtDownloadFailure(new File(storageNode.getIdentifer()), e));
        }
    }

}
