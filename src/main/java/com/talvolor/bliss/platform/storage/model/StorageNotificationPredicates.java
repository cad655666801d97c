package com.talvolor.bliss.platform.storage.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class StorageNotificationPredicates {

	/**
	 * Holds back notifications of the given nodes until unlocked; the nodes are then replayed.
	 * Predicates for the same nodes are equal, so unlocking with a new predicate releases the lock.
	 */
	public static StorageNotificationPredicate forStorageNodes(StorageNode... nodes) {
		return new DeferStorageNodesPredicate(ImmutableSet.copyOf(nodes));
	}

	private static final class DeferStorageNodesPredicate implements StorageNotificationPredicate {
		private final Set<StorageNode> nodes;

		DeferStorageNodesPredicate(Set<StorageNode> nodes) {
			this.nodes = nodes;
		}

		@Override
		public boolean apply(StorageNode node) {
			return !nodes.contains(node);
		}

		@Override
		public StorageNotificationAction action(StorageNode node, Set<StorageNode> deferred) {
			deferred.add(node);
			return NullStorageNotificationAction.INSTANCE;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof DeferStorageNodesPredicate && ((DeferStorageNodesPredicate) obj).nodes.equals(nodes);
		}

		@Override
		public int hashCode() {
			return nodes.hashCode();
		}

		@Override
		public String toString() {
			return "defer " + nodes;
		}
	}
}
