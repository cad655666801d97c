package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.platform.storage.StorageNode;

import java.io.Serializable;

/**
 * Written in place of an installer of embedded art: holds the node to write to and the work to do
 * first. Subclasses rebuild their installer when read.
 */
abstract class EmbeddedStorageStrategyInstallerSerialisationProxy implements Serializable {

	protected final StorageNode node;
	protected final CoverArtPreWork preWork;

	protected EmbeddedStorageStrategyInstallerSerialisationProxy(final StorageNode node, final CoverArtPreWork preWork) {
		this.node = node;
		this.preWork = preWork;
	}

	/**
	 * A copy writing to the given node.
	 */
	public abstract EmbeddedStorageStrategyInstallerSerialisationProxy storageNode(StorageNode node);

	/**
	 * A copy doing the given work first.
	 */
	public abstract EmbeddedStorageStrategyInstallerSerialisationProxy preWork(CoverArtPreWork preWork);
}
