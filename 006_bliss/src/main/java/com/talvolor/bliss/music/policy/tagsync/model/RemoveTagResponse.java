/*
 * Builds a response that removes one tag from a fixed, non-empty collection of storage nodes. The
 * removal work and the title and description wording live in the nested ChangerToRemove. execute
 * first runs that change against the nodes and then applies the resulting StorageNodeChange to the
 * platform.
 */
package com.talvolor.bliss.music.policy.tagsync.model;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.storage.StorageNodeChange;
import com.talvolor.bliss.music.policy.storage.StorageNodeChanges;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.model.StorageNodeFunctions;
import com.talvolor.lang.Throwables;
import com.talvolor.util.Option;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Collection;

import org.apache.log4j.Logger;

public class RemoveTagResponse extends DefaultResponse implements Serializable {
	private static final Logger LOG = Logger.getLogger(RemoveTagResponse.class);

	protected final SetTagResponse.Changer changer;

	public RemoveTagResponse(Option<String> descriptor, Collection<? extends StorageNode> storageNodes, Tag tag) {
		super(descriptor);
		// An empty collection is rejected here, so the changer always has at least one node.
		if (storageNodes.isEmpty()) {
			throw new IllegalArgumentException("storageNodes must not be empty");
		}
		changer = new ChangerToRemove(storageNodes, tag);
	}

	protected static class ChangerToRemove extends SetTagResponse.IndividualTagChanger {
		public ChangerToRemove(Collection<? extends StorageNode> storageNodes, Tag tag) {
			super(tag, storageNodes);
		}

		@Override
		public StorageNodeChange change(ActivityLog activity) throws InterruptedException {
			activity.log(ActivityLog.Level.DEBUG, "Removing " + tag);
			activity.flush();
			Collection<StorageNode> affected = Lists.newArrayList();
			// Nodes are processed in iteration order and the loop stops at the first failure; with
			// nodes a, b, c and a failure on b, the failed result lists only a, and c is never
			// touched.
			for (StorageNode storageNode : storageNodes) {
				try {
					storageNode.removeProperty(tag);
					// A node is recorded as affected only after removeProperty on it has returned.
					affected.add(storageNode);
					LOG.info("Removed " + tag + " in " + storageNode.getLibraryRelativePath().getPath());
				} catch (StorageNodeStoreException e) {
					String msg = "Failed to remove " + tag + " in " + storageNode.getLibraryRelativePath().getPath() + Throwables.rootCauseMessage(e, ": ");
					return StorageNodeChanges.updated(Execution.failed(msg, e), affected, activity);
				} catch (IOException e) {
					String msg = "Failed to remove " + tag + " in " + storageNode.getLibraryRelativePath().getPath() + Throwables.rootCauseMessage(e, ": ");
					return StorageNodeChanges.updated(Execution.failed(msg, e), affected, activity);
				}
			}
			// A successful run costs 1 however many nodes were changed.
			Execution exec = Execution.successCosting(1);
			activity.log(ActivityLog.Level.DEBUG, "Removed " + tag + " in " + Joiner.on(",").join(Iterables.transform(affected, StorageNodeFunctions.GET_FILENAME)));
			return StorageNodeChanges.updated(exec, affected, activity);
		}

		@Override
		String getDescription() {
			return "Remove " + tag + " in " + getFilenames();
		}

		@Override
		String getTitle() {
			return "Remove " + tag;
		}

		@Override
		protected Optional<String> getTargetValue() {
			return Optional.absent();
		}
	}

	@Override
	public Execution execute(ActivityLog activityLog, Platform platform) throws InterruptedException {
		// The nodes are changed first; updatePlatform then turns that change into the Execution
		// that is returned.
		StorageNodeChange change = changer.change(activityLog);
		return change.updatePlatform(platform);
	}

	@Override
	public String getDescription() {
		return changer.getDescription();
	}

	@Override
	public URL getImageLocation() {
		return null;
	}

	@Override
	public double getProbability() {
		// Fixed probability; the image and thumbnail locations are always null for this response.
		return 0.5d;
	}

	@Override
	public URL getThumbnailLocation() {
		return null;
	}

	@Override
	public String getTitle() {
		return changer.getTitle();
	}
}
