/*
 * Filters storage node notifications through a set of locked predicates before forwarding them to
 * the wrapped bus. For each node the first locked predicate that rejects it supplies an action,
 * given the node and the matching deferred set; nodes no predicate rejects are forwarded together
 * by a send action. unlockUpdates removes predicates and replays the deferred nodes through the
 * same filter, so nodes still rejected by a remaining predicate are handled again. The notify,
 * lock and unlock methods all synchronize on the instance.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.AggregateStorageNotificationAction;
import com.talvolor.bliss.platform.storage.model.NullStorageNotificationAction;
import com.talvolor.bliss.platform.storage.model.StorageNotificationAction;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;
import com.talvolor.bliss.platform.storage.model.StorageNotificationPredicate;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Passes notifications on to the wrapped bus unless a node fails one of the locked predicates; such nodes are handed
 * to that predicate's action, and anything deferred is resent when updates are unlocked.
 * 
 */
public class LockingStorageNotificationBusNotifiable extends WrappingStorageNotificationBusNotifiable {
	private static final Logger LOG = Logger.getLogger(LockingStorageNotificationBusNotifiable.class);

	/**
	 * A node must pass every predicate here to be forwarded at once.
	 */
	private final Set<StorageNotificationPredicate> locked = Collections.synchronizedSet(Sets.<StorageNotificationPredicate>newHashSet());
	/**
	 * Handed to predicate actions for updated or removed nodes; unlockUpdates drains and resends
	 * their contents.
	 */
	private final Set<StorageNode> deferredUpdated = Collections.synchronizedSet(Sets.<StorageNode>newHashSet());
	private final Set<StorageNode> deferredRemoved = Collections.synchronizedSet(Sets.<StorageNode>newHashSet());

	public LockingStorageNotificationBusNotifiable(StorageNotificationBusNotifiable wrapped) {
		super(wrapped);
	}

	@Override
	synchronized public void lockUpdates(StorageNotificationPredicate... predicates) {
		locked.addAll(ImmutableList.copyOf(predicates));
	}

	@Override
	synchronized public void unlockUpdates(StorageNotificationPredicate... predicates) throws InterruptedException{
		// unlock, then resend everything that was deferred
		locked.removeAll(ImmutableList.copyOf(predicates));
		// Copied and cleared before resending, because the resend goes back through
		// notifyUpdatedStorageNode, whose predicate actions receive this same set and may add to
		// it; clearing afterwards would drop those. With nothing deferred an empty array is sent
		// and both parts of the resulting action are null actions.
		Set<StorageNode> deferredUpdatedCopy = Sets.newHashSet(deferredUpdated);
		deferredUpdated.clear();
		notifyUpdatedStorageNode(deferredUpdatedCopy.toArray(new StorageNode[deferredUpdatedCopy.size()]));
		Set<StorageNode> deferredRemovedCopy = Sets.newHashSet(deferredRemoved);
		deferredRemoved.clear();
		// Removals are resent one node at a time, after the updates.
		for (StorageNode storageNode : deferredRemovedCopy) {
			notifyRemovedStorageNode(storageNode);
		}
	}

	private class SendUpdatedStorageNotificationAction implements StorageNotificationAction {
		private final Collection<StorageNode> toSend;

		public SendUpdatedStorageNotificationAction(Collection<StorageNode> toSend) {
			this.toSend = toSend;
		}

		@Override
		public void execute() throws InterruptedException {
			// Calls notifyWrappedUpdatedStorageNode rather than this class's
			// notifyUpdatedStorageNode, so the nodes are not checked against the predicates again.
			notifyWrappedUpdatedStorageNode(this.toSend.toArray(new StorageNode[this.toSend.size()]));
		}
	}

	private class SendRemovedStorageNotificationAction implements StorageNotificationAction {
		private final Collection<StorageNode> toRemove;

		public SendRemovedStorageNotificationAction(Collection<StorageNode> toRemove) {
			this.toRemove = toRemove;
		}

		@Override
		public void execute() throws InterruptedException {
			for (StorageNode removed : this.toRemove) {
				notifyWrappedRemovedStorageNode(removed);
			}
		}
	}

	@Override
	synchronized public void notifyUpdatedStorageNode(StorageNode... nodes) throws InterruptedException {
		// The wrapped call runs while this instance's lock is held, so lockUpdates and
		// unlockUpdates wait until it returns.
		decideActionForUpdated(nodes).execute();
	}

	@Override
	synchronized public void notifyRemovedStorageNode(StorageNode node) throws InterruptedException {
		// A one-element array lets removals share decideAction with updates.
		StorageNode[] asArray = new StorageNode[] { node };
		decideActionForRemoved(asArray).execute();
	}

	private StorageNotificationAction decideActionForUpdated(StorageNode[] nodes) {
		return decideAction(nodes, deferredUpdated, new Function<Set<StorageNode>, StorageNotificationAction>() {
			@Override
			public StorageNotificationAction apply(Set<StorageNode> toSend) {
				return new SendUpdatedStorageNotificationAction(toSend);
			}
		});
	}

	private StorageNotificationAction decideActionForRemoved(StorageNode[] nodes) {
		return decideAction(nodes, deferredRemoved, new Function<Set<StorageNode>, StorageNotificationAction>() {
			@Override
			public StorageNotificationAction apply(Set<StorageNode> toSend) {
				return new SendRemovedStorageNotificationAction(toSend);
			}
		});
	}

	private StorageNotificationAction decideAction(StorageNode[] nodes, Set<StorageNode> deferred, Function<Set<StorageNode>, StorageNotificationAction> toSendFactory) {
		// A HashSet, so a node repeated in the array is sent once and the array order is not kept.
		Set<StorageNode> toSend = Sets.newHashSet();
		StorageNotificationAction firstFailure = null;
		for (StorageNode node : nodes) {
			// the first predicate the node fails decides what happens to it
			Option<StorageNotificationPredicate> firstFailingPredicate = findFirstFailingPredicate(node);
			if (firstFailingPredicate.populated()) {
				// Overwritten for each failing node, so only the action for the last failing node
				// is kept; nodes a, b, c where b and c fail give send [a] plus the action returned
				// for c.
				firstFailure = firstFailingPredicate.get().action(node, deferred);
			} else {
				toSend.add(node);
			}
		}
		// Either part becomes NullStorageNotificationAction.INSTANCE when there is nothing to do.
		return new AggregateStorageNotificationAction(new StorageNotificationAction[] { toSend.isEmpty() ? NullStorageNotificationAction.INSTANCE : toSendFactory.apply(toSend), firstFailure != null ? firstFailure : NullStorageNotificationAction.INSTANCE });
	}

	private Option<StorageNotificationPredicate> findFirstFailingPredicate(StorageNode node) {
		// locked is a HashSet, so which predicate counts as first follows hash order, not the
		// order of locking.
		Iterator<StorageNotificationPredicate> iterator = locked.iterator();
		while (iterator.hasNext()) {
			StorageNotificationPredicate predicate = iterator.next();
			if (!predicate.apply(node)) {
				return Option.some(predicate);
			}
		}
		return Option.none();
	}

	@Override
	public void shutdown() {
		// Deferred nodes are dropped here, not resent.
		super.shutdown();
		locked.clear();
		deferredUpdated.clear();
		deferredRemoved.clear();
	}
}
