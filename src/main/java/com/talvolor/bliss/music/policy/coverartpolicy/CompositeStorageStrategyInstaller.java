/*
 * Installs cover art by passing the same location and the same results object to each child
 * installer in iteration order. Serialisation writes a private proxy holding the children, and
 * readResolve rebuilds a composite from them, so the children's Iterable and each installer must
 * themselves be serializable.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.google.common.base.Joiner;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class CompositeStorageStrategyInstaller implements StorageStrategyInstaller, Serializable {

    private static final Logger LOG = Logger.getLogger(CompositeStorageStrategyInstaller.class);
    private final Iterable<? extends StorageStrategyInstaller> children;

    public CompositeStorageStrategyInstaller(Iterable<? extends StorageStrategyInstaller> installers) {
        this.children = installers;
    }

    private Object writeReplace() throws ObjectStreamException {
        // create() builds a proxy with no children, and installers() returns a second proxy that
        // holds them; that second proxy is what gets written.
        return CompositeStorageStrategyInstallerSerialisationProxy.create().installers(children);
    }

    private static final class CompositeStorageStrategyInstallerSerialisationProxy implements Serializable {
        private final Iterable<? extends StorageStrategyInstaller> children;

        public CompositeStorageStrategyInstallerSerialisationProxy(Iterable<? extends StorageStrategyInstaller> installers) {
            this.children = installers;
        }

        public Object installers(Iterable<? extends StorageStrategyInstaller> installers) {
            return new CompositeStorageStrategyInstallerSerialisationProxy(installers);
        }

        public static CompositeStorageStrategyInstallerSerialisationProxy create() {
            return new CompositeStorageStrategyInstallerSerialisationProxy(null);
        }

        private Object readResolve() throws ObjectStreamException {
            return new CompositeStorageStrategyInstaller(children);
        }
    }


    @Override
    public void install(CoverArtLocation coverArtLocation, CoverArtStorageStrategyResults results) {
        // The guard avoids joining the children's strings when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Installing " + coverArtLocation + " inside " + Joiner.on(",").join(children));
        }
        // A child that throws stops the loop, so later children never install.
        for (StorageStrategyInstaller installer : children) {
            installer.install(coverArtLocation, results);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + Joiner.on(",").join(children) + "]";
    }
}
