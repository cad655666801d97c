/*
 * Builds a response that adds a property container of a given type (by default "ID3v22") to each
 * node in a fixed list of storage nodes. It also reports a probability that callers can compare
 * against a threshold before running it. The constructor copies the nodes into an immutable list.
 * Serialisation writes a private proxy holding the type, probability and nodes, whose readResolve
 * rebuilds the response through the public constructor. Execution works through every node, logs
 * and skips any node whose update throws, and then reports success at a cost of 1.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.util.Option;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;

import org.apache.log4j.Logger;

public class UpdatePropertyContainerResponse extends DefaultResponse implements Serializable {
	
	/**
	 * Used when no probability is given; a caller that keeps only responses with probability >=
	 * 1.0 skips these, while one filtering at 0.9 or below keeps them.
	 */
	private static final double DEFAULT_MANUAL_PROBABILITY = 0.9;

	private static final Logger LOG = Logger.getLogger(UpdatePropertyContainerResponse.class);
	
	/**
	 * The constructor fills this with an immutable copy, so later changes to the caller's iterable
	 * do not alter which nodes execute updates.
	 */
	private final Iterable<StorageNode> storageNodes;
	
	private final double probability;

	/**
	 * The same value goes into the value handed to DefaultResponse, the title, the description and
	 * each addPropertyContainer call.
	 */
	private final String ctType;
	
	/**
	 * Constructor for an ID3v22 response over the album's storage nodes, with
	 * the default manual probability.
	 * @param album
	 */
	public UpdatePropertyContainerResponse(Album album) {
		this("ID3v22", DEFAULT_MANUAL_PROBABILITY, album.getStorageNodes());
	}

	public UpdatePropertyContainerResponse(Iterable<? extends StorageNode> nodes) {
		this("ID3v22", DEFAULT_MANUAL_PROBABILITY, nodes);
	}
	
	/**
	 * Constructor of a response with the given {@link #getProbability()}.
	 * @param ctType
	 * @param probability
	 * @param storageNodes
	 */
	public UpdatePropertyContainerResponse(String ctType, double probability, Iterable<? extends StorageNode> storageNodes) {
		// The value passed up is the simple class name joined to the type, e.g.
		// "UpdatePropertyContainerResponse:ID3v22", so responses for different types get different
		// values.
		super(Option.some(UpdatePropertyContainerResponse.class.getSimpleName() + ":" + ctType));

		this.ctType = ctType;
		// ImmutableList.copyOf throws NullPointerException if any node is null.
		this.storageNodes = ImmutableList.copyOf(storageNodes);
		this.probability = probability;
	}

	/**
	 * Probability 1.0 is the highest this class assigns, so this response passes any probability
	 * threshold up to 1.0.
	 */
	public static UpdatePropertyContainerResponse certain(String ctType, Iterable<? extends StorageNode> storageNodes) {
		return new UpdatePropertyContainerResponse(ctType, 1.0d, storageNodes);
	}
	
	public static UpdatePropertyContainerResponse uncertain(String ctType, Iterable<? extends StorageNode> storageNodes) {
		return new UpdatePropertyContainerResponse(ctType, DEFAULT_MANUAL_PROBABILITY, storageNodes);		
	}
	
	/**
	 * Java serialisation writes the proxy in place of this object.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new UpdateMp3TagFromId3v1ToId3v2ResponseSerialisationProxy(ctType, probability, storageNodes);
	}

	private static final class UpdateMp3TagFromId3v1ToId3v2ResponseSerialisationProxy implements Serializable {

		private final Iterable<StorageNode> storageNodes;
		private final double probability;
		private final String ctType;

		public UpdateMp3TagFromId3v1ToId3v2ResponseSerialisationProxy(String ctType, double probability, Iterable<StorageNode> storageNodes) {
			this.ctType = ctType;
			this.storageNodes = storageNodes;
			this.probability = probability;
		}
		
		/**
		 * Going back through the constructor re-creates the value given to DefaultResponse and
		 * copies the nodes again.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new UpdatePropertyContainerResponse(ctType, probability, storageNodes);
		}
	}
	
	@Override
	public Execution execute(ActivityLog activityLog, Platform platform) {
		activityLog.log(ActivityLog.Level.DEBUG, "Updating to " + ctType);
		
		// Nodes are updated in list order, and a failure on one node does not stop the rest.
		for (StorageNode node : storageNodes) {
			try {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Update property container for " + node);
				}
				
			    node.addPropertyContainer(ctType);
			} catch (StorageNodeStoreException e) {
				// TODO how to handle this?
				LOG.warn("Failed to update tag to " + ctType + " for " + node, e);
			} catch (IOException e) {
				// TODO how to handle this?
				LOG.warn("Failed to update tag to " + ctType + " for " + node, e);
			}
		}

		activityLog.log(ActivityLog.Level.DEBUG, "Updated to " + ctType);

		// The cost is 1 whatever the node count and whether any node failed.
		return SuccessfulResponseExecution.costing(1);
	}

	@Override
	public String getDescription() {
		return "Adds an " + ctType + " tag into the music files for this album, copying data from any existing tags including album art";
	}

	@Override
	public URL getImageLocation() {
		return null;
	}

	@Override
	public URL getThumbnailLocation() {
		return null;
	}

	@Override
	public String getTitle() {
		return "Add an " + ctType + " tag";
	}

	@Override
	public double getProbability() {
		return probability;
	}

}
