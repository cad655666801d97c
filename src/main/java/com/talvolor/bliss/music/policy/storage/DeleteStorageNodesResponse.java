/*
 * Builds a response that deletes a non-empty group of storage nodes one at a time and asks for
 * confirmation first. It turns the outcome into an execution through a StorageNodeChange. Deletion
 * stops at the first IOException. The nodes already deleted are still passed on with a failed
 * execution, so the album mapping can record the partial removal. Serialisation goes through a
 * proxy whose readResolve runs the constructor again, emptiness check included.
 */
package com.talvolor.bliss.music.policy.storage;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.StorageNodeFunctions;
import com.talvolor.lang.Throwables;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;
import java.util.Collection;

import org.apache.log4j.Logger;

public class DeleteStorageNodesResponse extends DefaultResponse implements Serializable  {
	
	private static final Logger LOG = Logger.getLogger(DeleteStorageNodesResponse.class);

	private final Iterable<? extends StorageNode> sns;
	
	public DeleteStorageNodesResponse(Iterable<? extends StorageNode> sns) {
		// Rejecting an empty group means the description always names at least one file.
		if (Iterables.isEmpty(sns)) {
			throw new IllegalArgumentException("sns cannot be empty");
		}
		
		this.sns = sns;
	}
	
	private Object writeReplace() throws ObjectStreamException {
		return new DeleteStorageNodesResponseSerialisationProxy(this);
	}

	private static final class DeleteStorageNodesResponseSerialisationProxy implements Serializable {

		private final Iterable<? extends StorageNode> sns;

		public DeleteStorageNodesResponseSerialisationProxy(DeleteStorageNodesResponse response) {
			this.sns = response.sns;
		}
		
		private Object readResolve() throws ObjectStreamException {
			return new DeleteStorageNodesResponse(sns);
		}
	}
	
	@Override
	public String getDescription() {
		return "Delete " + allFilenames();
	}

	private String allFilenames() {
		// Filenames are joined with a comma and no space, e.g. nodes a.mp3 and b.mp3 give
		// "a.mp3,b.mp3", so the description reads "Delete a.mp3,b.mp3".
		return Joiner.on(",").join(Iterables.transform(sns, StorageNodeFunctions.GET_FILENAME));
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
	public double getProbability() {
		// The probability is fixed at 0.5.
		return 0.5;
	}
	
	@Override
	public boolean requiresConfirmation() {
		return true;
	}
	
	@Override
	public Execution execute(ActivityLog activityLog, Platform platform) {
		StorageNodeChange change = change(activityLog);
		
		return change.updatePlatform(platform);
	}
	
	
	private StorageNodeChange change(ActivityLog activityLog) {
		activityLog.log(ActivityLog.Level.DEBUG, "Deleting " + allFilenames());
		// Flushing pushes the deletion notice out before any file is touched.
		activityLog.flush();
		
		Collection<StorageNode> affected = Lists.newArrayList();
		
		for (StorageNode storageNode : sns) {
			try {
				storageNode.delete();
				// A node is recorded only after delete returns, so a node whose delete throws is
				// never listed as affected.
				affected.add(storageNode);
				
				LOG.info("Deleted " + storageNode);
				
			} catch (IOException e) {
				
				String msg = "Failed to delete " + StorageNodeFunctions.GET_FILENAME.apply(storageNode) + Throwables.rootCauseMessage(e, ": ");
				// Returning here leaves the remaining nodes untouched; e.g. with three nodes where
				// the second fails, affected holds only the first. The message is the filename
				// followed by the root cause text from Throwables.rootCauseMessage.
				return StorageNodeChanges.deleted(FailedResponseExecution.message(msg, e), affected, activityLog);
			}
		}
		
		// The cost is 1 however many nodes were deleted.
		SuccessfulResponseExecution exec = SuccessfulResponseExecution.costing(1);

		// TODO need to remove the storage node
		
		activityLog.log(ActivityLog.Level.DEBUG, "Deleted " + allFilenames());
		
		// On this path every node in sns is in affected.
		StorageNodeChange change = StorageNodeChanges.deleted(exec, affected, activityLog);
		return change;
	}

}
