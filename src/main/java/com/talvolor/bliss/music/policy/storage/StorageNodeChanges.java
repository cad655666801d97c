/*
 * Creates StorageNodeChange objects that pair an execution with the storage nodes it touched. The
 * three variants differ in how they get an album update from the platform's album mapper: updated,
 * deleted, or none at all. updatePlatform skips the mapper when no node was affected.
 * createExecution then turns the wrapped execution into a new failed or successful execution that
 * carries that update. Failure is judged by whether the wrapped execution holds an exception. In
 * that case the message and each cause message go to the activity log as warnings.
 */
package com.talvolor.bliss.music.policy.storage;

import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.NullAlbumUpdate;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.lang.Throwables;

import java.util.Collection;

import org.apache.log4j.Logger;

public class StorageNodeChanges {
	
	/**
	 * The caller must pass the nodes that were actually changed, since they are handed to the
	 * album mapper as they are.
	 */
	public static StorageNodeChange updated(Execution exec, Collection<StorageNode> affected, ActivityLog activityLog) {
		return new UpdatedStorageNodeChange(exec, affected, activityLog);
	}
	
	public static StorageNodeChange deleted(Execution exec, Collection<StorageNode> affected, ActivityLog activityLog) {
		return new DeletedStorageNodeChange(exec, affected, activityLog);
	}
	
	public static StorageNodeChange failed(Execution exec, Collection<StorageNode> affected, ActivityLog activityLog) {
		return new FailedStorageNodeChange(exec, affected, activityLog);
	}
	
	protected static class UpdatedStorageNodeChange extends AbstractStorageNodeChange {

		UpdatedStorageNodeChange(Execution execution, Collection<? extends StorageNode> affected, ActivityLog activityLog) {
			super(execution, affected, activityLog);
		}
	
		@Override
		protected AlbumMapper.AlbumUpdate createUpdate(Platform platform, Collection<? extends StorageNode> affected) {
			// Tells the album mapper these nodes changed, and uses its result as the update.
			return platform.getAlbumMapper().updated(affected);
		}
	}
	
	protected static class DeletedStorageNodeChange extends AbstractStorageNodeChange {

		DeletedStorageNodeChange(Execution execution, Collection<? extends StorageNode> affected, ActivityLog activityLog) {
			super(execution, affected, activityLog);
		}

		@Override
		protected AlbumMapper.AlbumUpdate createUpdate(Platform platform, Collection<? extends StorageNode> affected) {
			// Tells the album mapper these nodes were removed.
			return platform.getAlbumMapper().deleted(affected);
		}
	}
	
	protected static class FailedStorageNodeChange extends AbstractStorageNodeChange {
		
		FailedStorageNodeChange(Execution execution, Collection<? extends StorageNode> affected, ActivityLog activityLog) {
			super(execution, affected, activityLog);
		}

		@Override
		protected AlbumMapper.AlbumUpdate createUpdate(Platform platform, Collection<? extends StorageNode> affected) {
			// Nothing to update for a failed change
			return NullAlbumUpdate.INSTANCE;
		}

		/**
		 * Returns a failed execution with no album update attached and without the warning
		 * logging. createFailed reads the exception from the wrapped execution, so this variant
		 * expects an execution that carries one.
		 */
		@Override
		protected Execution createExecution(AlbumMapper.AlbumUpdate updated) {
			return createFailed();
		}
	}

	private static abstract class AbstractStorageNodeChange implements StorageNodeChange {
		
		private static final Logger LOG = Logger.getLogger(UpdatedStorageNodeChange.class);
		
		private final Execution execution;
		
		private final Collection<? extends StorageNode> affected;
		
		private ActivityLog activityLog;
		
		AbstractStorageNodeChange(Execution execution, Collection<? extends StorageNode> affected, ActivityLog activityLog) {
			this.execution = execution;
			this.affected = affected;
			this.activityLog = activityLog;
		}
		
		@Override
		public Execution updatePlatform(Platform platform) {
			// Only update the association with the music collection if there are affected resources
			AlbumMapper.AlbumUpdate updated = affected.isEmpty() ? NullAlbumUpdate.INSTANCE : createUpdate(platform, affected);
			
			return createExecution(updated);
		}
		
		protected Execution createExecution(AlbumMapper.AlbumUpdate updated) {
			// On failure the returned execution carries the message and exception, with the album
			// update for the nodes changed before the failure.
			if (execution.getException().populated()) {
				activityLog.log(ActivityLog.Level.WARN, execution.getMessage());
				LOG.warn(execution.getMessage(), execution.getException().get());
				
				// Each cause message is logged as its own warning after the top-level message.
				for (String msg : Throwables.getCauseMessages(execution.getException().get())) {
					activityLog.log(ActivityLog.Level.WARN, msg);
				}
				
				return createFailed().update(updated);
				
			} else {
				// Copies the wrapped execution's cost, e.g. costing(1) stays 1, and attaches the
				// album update.
				return SuccessfulResponseExecution.costing(execution.getCost()).update(updated);
			}
		}

		protected FailedResponseExecution createFailed() {
			// Reuses the wrapped execution's message and exception.
			return FailedResponseExecution.message(execution.getMessage(), execution.getException().get());
		}

		/**
		 * In updatePlatform this is called only with a non-empty collection.
		 */
		protected abstract AlbumMapper.AlbumUpdate createUpdate(Platform platform, Collection<? extends StorageNode> affected);
		
	}
	
	
}
